// Stand-in for the host platform: the gray-release licence check; no licence is held here, so every key is refused.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseGrayServiceHelper {

    public static LicenseCheckResult checkGrayLicense(String key) {
        return new LicenseCheckResult(Boolean.FALSE);
    }
}
