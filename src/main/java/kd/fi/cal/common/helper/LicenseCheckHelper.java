/*
 * Wraps the gray-release license service so that a missing result counts the same as no license,
 * giving callers a plain boolean.
 */
package kd.fi.cal.common.helper;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;

/**
 * 灰度版本校验帮助类
 */
public class LicenseCheckHelper {

    /**
     * 判断指定功能的灰度版本许可证书是否有效，返回true则可以使用对外版本的相对应功能，否则不能使用（包含校验失败和未申请两种）
     * @param key 功能key
     */
    public static boolean checkGrayLicense(String key){
        LicenseCheckResult checkResult = LicenseGrayServiceHelper.checkGrayLicense(key);
        // A null result is treated as unlicensed.
        if (null == checkResult){
            return false;
        }
        return checkResult.getHasLicense();
    }

}
