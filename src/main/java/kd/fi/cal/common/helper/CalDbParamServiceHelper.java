/*
 * Reads and updates rows of the cal_dbparam key/value table, selected by key and an optional
 * organization, caching results in the per-thread ThreadCache. getString creates a row holding the
 * key's default value in its own transaction when none exists. The typed getters parse its result.
 * updateParam saves a new value and removes the matching thread-cache entries so that later reads
 * on the same thread query the table again.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.constant.CommonConstant;

public class CalDbParamServiceHelper {

    private static final String KEY_NAME = "key";
    private static final String VALUE_NAME = "value";
    private static final String ORG_NAME = "org";
    private static final String BATCH_CACHE = "batch_cache";

    /**
     * 获取核算参数表中指定key的组织参数
     * @param key 参数标识
     * @return <key + orgId, value>
     */
    public static Map<String, String> getKeyOrgValueMap(String key) {
        // Matches the key only, so rows for every organization are loaded.
        QFilter keyFilter = new QFilter(KEY_NAME, "=", key);
        // The suffix keeps the whole-map entry apart from getString's single-value entries for the
        // same key.
        String batchCacheKey = key + BATCH_CACHE;
        Map<String, String> keyOrgValueMap = (Map<String, String>) ThreadCache.get(batchCacheKey);
        if (keyOrgValueMap == null) {
            keyOrgValueMap = new HashMap<>(CommonConstant.INIT_SIZE);
            Map<Object, DynamicObject> cacheParamDycs =
                    BusinessDataServiceHelper.loadFromCache("cal_dbparam", keyFilter.toArray());
            DynamicObject[] paramDycs = cacheParamDycs.values().toArray(new DynamicObject[0]);
            for (DynamicObject paramDyc : paramDycs) {
                String keyStr = paramDyc.getString(KEY_NAME);
                String valueStr = paramDyc.getString(VALUE_NAME);
                Long orgId = paramDyc.getLong(ORG_NAME + "_id");
                // The map key is the parameter key followed by the org id. For example, key "k"
                // with org 100 gives "k100", the same form as getString's cache key.
                keyOrgValueMap.put(keyStr + orgId, valueStr);
            }
            // 缓存结果
            ThreadCache.put(batchCacheKey, keyOrgValueMap);
        }
        return keyOrgValueMap;
    }

    /**
     * 获取核算参数表中指定key，orgid的参数
     *
     * @param key   参数标识
     * @param orgId 业务组织id（可为空）
     * @return 参数值
     */
    public static String getString(String key, String orgId) {
        String paramValue = null;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_dbparam");

        List<QFilter> filters = new ArrayList<>(16);
        QFilter keyFilter = new QFilter(KEY_NAME, "=", key);
        filters.add(keyFilter);

        // The cache key is the key alone without an org, or the key plus the org id, for example
        // "k" plus "100" gives "k100".
        String cacheKey = key;
        if (StringUtils.isNotEmpty(orgId)) {
            // A non-numeric orgId throws NumberFormatException here.
            Long orgIdLong = Long.valueOf(orgId);
            QFilter orgIdFilter = new QFilter(ORG_NAME, "=", orgIdLong);
            filters.add(orgIdFilter);

            cacheKey += orgId;
        }

        // 先从线程缓存中取
        paramValue = (String) ThreadCache.get(cacheKey);
        // A null result is never cached, so a key with no value queries the table again on each
        // call.
        if (paramValue == null) {
            Map<Object, DynamicObject> cacheParamDycs =
                    BusinessDataServiceHelper.loadFromCache("cal_dbparam", filters.toArray(new QFilter[0]));
            DynamicObject[] paramDycs = cacheParamDycs.values().toArray(new DynamicObject[0]);

            // 若不存在则新建一条记录
            if (paramDycs.length < 1) {
                // 在新事务中保存默认参数
                try (TXHandle handler = TX.requiresNew()) {
                    // The new row gets the default from CalDbParamConstant.keyDefaultValueMap,
                    // which is null for keys not listed there. Running in requiresNew keeps this
                    // insert outside the caller's transaction.
                    DynamicObject newParamDyc = new DynamicObject(entityType);
                    String defaultValue = CalDbParamConstant.keyDefaultValueMap.get(key);
                    newParamDyc.set(KEY_NAME, key);
                    // The org is set from the orgId string as passed, which may be null for an
                    // organization-wide parameter.
                    newParamDyc.set(ORG_NAME, orgId);
                    newParamDyc.set(VALUE_NAME, defaultValue);
                    paramValue = defaultValue;
                    SaveServiceHelper.save(new DynamicObject[]{newParamDyc});
                }
            } else {
                // If several rows match, only the first one loaded is used.
                paramValue = paramDycs[0].getString(VALUE_NAME);
            }
            // 缓存结果
            if (paramValue != null) {
                ThreadCache.put(cacheKey, paramValue);
            }
        }
        return paramValue;
    }

    public static Integer getInteger(String key) {
        return getInteger(key, null);
    }

    public static Integer getInteger(String key, String orgId) {
        String param = getString(key, orgId);
        // An empty or missing value gives null. A non-numeric value throws NumberFormatException.
        if (StringUtils.isEmpty(param)) {
            return null;
        }

        return Integer.valueOf(param);
    }

    public static Long getLong(String key) {
        return getLong(key, null);
    }

    public static Long getLong(String key, String orgId) {
        String param = getString(key, orgId);
        if (StringUtils.isEmpty(param)) {
            return null;
        }

        return Long.valueOf(param);
    }

    public static BigDecimal getBigDecimal(String key) {
        return getBigDecimal(key, null);
    }

    public static BigDecimal getBigDecimal(String key, String orgId) {
        String param = getString(key, orgId);
        if (StringUtils.isEmpty(param)) {
            return null;
        }

        return new BigDecimal(param);
    }

    public static Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    public static Boolean getBoolean(String key, String orgId) {
        String param = getString(key, orgId);
        if (StringUtils.isEmpty(param)) {
            // Unlike the other typed getters, a missing value gives false rather than null.
            // Boolean.valueOf is true only for "true" in any letter case.
            return false;
        }
        return Boolean.valueOf(param);
    }

    /**
     * 根据key，orgid修改参数值
     */
    public static void updateParam(String key, String value, Long orgId) {
        // A null or zero orgId means the key alone selects the row.
        List<QFilter> filters = new ArrayList<>(16);
        QFilter keyFilter = new QFilter(KEY_NAME, "=", key);
        filters.add(keyFilter);
        if (orgId != null && !orgId.equals(0L)) {
            QFilter orgIdFilter = new QFilter(ORG_NAME, "=", orgId);
            filters.add(orgIdFilter);
        }
        DynamicObject paramDyc =
                BusinessDataServiceHelper.loadSingle("cal_dbparam", filters.toArray(new QFilter[0]));
        // When no row matches, nothing is saved and no row is created, but the caches below are
        // still cleared.
        if (paramDyc != null) {
            paramDyc.set(VALUE_NAME, value);
            SaveServiceHelper.save(new DynamicObject[]{paramDyc});
        }

        // 清理线程缓存
        String cacheKey = key;
        // Builds the same cache key as getString, so the stale single value is removed.
        if (orgId != null && !orgId.equals(0L)) {
            cacheKey += orgId;
        }
        // The getString entry and the map cached by getKeyOrgValueMap for this key are removed.
        ThreadCache.remove(cacheKey);
        ThreadCache.remove(key + BATCH_CACHE);
    }
}
