// Stand-in for the host platform: app parameters from records: sys_appparam (appid, viewtype, org, and one field per parameter) and sys_appcustomparam (appid, key, value).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return getAppParameter(param.getAppId(), param.getViewType(), param.getOrgId(), 0L, key);
    }

    /** The value of the parameter field on the app's parameter record for that view type and org; null when none. */
    public static Object getAppParameter(String appId, String viewType, Long orgId, Long actBookId, String key) {
        List<DynamicObject> params = Query.load("sys_appparam", new QFilter[]{new QFilter("appid", "=", appId),
                new QFilter("viewtype", "=", viewType), new QFilter("org", "=", orgId)});
        return params.isEmpty() ? null : params.get(0).get(key);
    }

    /** The searched keys that the app has a custom parameter for, with their values. */
    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> values = new HashMap<>();
        for (DynamicObject row : Query.load("sys_appcustomparam", new QFilter[]{new QFilter("appid", "=", param.getAppId()),
                new QFilter("key", "in", param.getSearchKeySet())})) {
            values.put(row.getString("key"), row.getString("value"));
        }
        return values;
    }
}
