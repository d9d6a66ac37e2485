// Stand-in for the host platform: names one app's custom parameters and the keys to look up.
package kd.bos.entity.param;

import java.util.LinkedHashSet;
import java.util.Set;

public class AppCustomParam {

    private final String appId;
    private final Set<String> searchKeySet = new LinkedHashSet<>();

    public AppCustomParam(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
