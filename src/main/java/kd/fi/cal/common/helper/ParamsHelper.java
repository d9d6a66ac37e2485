/*
 * Reads cost-accounting settings for an organization or cost account, either from the system
 * parameter service under one fixed application identifier or by querying cost account,
 * calculation policy and cost-type-organization records. Several lookups memoize results in
 * ThreadCache under keys built from the method name and its arguments, so repeated calls on the
 * same thread skip the service or query. getTailCostAdjustOutBillType builds on getAppParam4Dyc,
 * and the custom-parameter methods build on getAppCustomParaMap, which fills absent keys from
 * CalLimitParamConstant defaults.
 */
package kd.fi.cal.common.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalLimitParamConstant;
import kd.sdk.annotation.SdkDeprecated;

public class ParamsHelper {


    public static Object getAppParam(long calOrg, String key) {
        // The application identifier and the "10" value are the same ones getAppParam4Dyc passes,
        // so both read the same parameter set; the trailing 0L is passed unchanged.
        AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrg, 0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    /**
     * 获取【期末结转成本调整单据】
     */
    public static DynamicObject getTailCostAdjustOutBillType(long calOrg, String key) {
        final String calOrgAndKey = "ParamsHelper.getTailCostAdjustOutBillType-" + calOrg + "-" + key;
        // The organization's own parameter wins; only when it is null does the method fall back to
        // the common cost-adjust bill type, cached per thread under calOrgAndKey.
        DynamicObject appParam4Dyc = getAppParam4Dyc(calOrg, key);
        if (appParam4Dyc == null) {
            appParam4Dyc = (DynamicObject) ThreadCache.get(calOrgAndKey);
            if (appParam4Dyc == null) {
                appParam4Dyc = CommonSettingHelper.getCostAdjustOutBillType();
                // A null fallback is not cached, so the next call asks CommonSettingHelper again.
                if (appParam4Dyc != null) {
                    ThreadCache.put(calOrgAndKey, appParam4Dyc);
                }
            }
        }
        return appParam4Dyc;
    }


    /**
     * 获取参数，若key为单据则返回DynamicObject对象
     */
    public static DynamicObject getAppParam4Dyc(long calOrg, String key) {
        final String calOrgAndKey = "ParamsHelper.getAppParam4Dyc-" + calOrg + "-" + key;
        // A second key records that the service was already asked, because only non-null values
        // are stored under the value key; without it an absent parameter would be fetched again on
        // every call.
        final String getCalOrgAndKey = "ParamsHelper.getAppParam4Dyc-get-" + calOrg + "-" + key;
        DynamicObject paramObj = (DynamicObject) ThreadCache.get(calOrgAndKey);
        Object isGetObj = ThreadCache.get(getCalOrgAndKey);
        Boolean isGet = isGetObj == null ? Boolean.FALSE : (Boolean) isGetObj;
        if (paramObj == null && !isGet) {
            paramObj = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrg, 0L, key);
            if (paramObj != null) {
                ThreadCache.put(calOrgAndKey, paramObj);
            }
            // Set after every lookup, found or not, so later calls on this thread return the
            // cached object or null without calling the service.
            ThreadCache.put(getCalOrgAndKey, Boolean.TRUE);
        }
        return paramObj;
    }

    @Deprecated
    public static boolean getCalByCostElement(long calOrgId) {
        QFilter q = new QFilter("calorg", "=", calOrgId).and("enable", "=", '1');
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
                "id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable", q.toArray());
        DynamicObject mainCostAccount = null;
        // The first enabled account is used when none is flagged ismainaccount; the loop stops at
        // the first flagged one.
        if (costAccounts != null && !costAccounts.isEmpty()) {
            mainCostAccount = costAccounts.get(0);
            for (DynamicObject costAccount : costAccounts) {
                if (costAccount.getBoolean("ismainaccount")) {
                    mainCostAccount = costAccount;
                    break;
                }
            }

            Long calPolicyId = mainCostAccount.getLong("calpolicy");
            QFilter q1 = new QFilter("id", "=", calPolicyId);
            DynamicObject calPolicy = QueryServiceHelper.queryOne(
                    "cal_bd_calpolicy", "name,number,calbycostelement", q1.toArray());

            return calPolicy.getBoolean("calbycostelement");
        }
        return false;
    }

    /**
     * 获取某个核算账簿的计算春成本策略是否是按照"成本要素"计算
     */
    public static boolean getCostElementByCostAccount(long costAccountId) {
        String cacheKey = "ParamsHelper_getCostElementByCostAccount_" + costAccountId;
        Boolean isCalByEle = (Boolean) ThreadCache.get(cacheKey);
        // Both true and false results are cached; an absent or disabled account returns false
        // without caching, so it is queried again on the next call.
        if (isCalByEle == null) {
            QFilter q = new QFilter("id", "=", costAccountId).and("enable", "=", '1');
            DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount",
                    "id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable", q.toArray());

            if (costAccount == null) {
                return false;
            }

            Long calPolicyId = costAccount.getLong("calpolicy");
            QFilter q1 = new QFilter("id", "=", calPolicyId);
            DynamicObject calPolicy = QueryServiceHelper.queryOne(
                    "cal_bd_calpolicy", "name,number,calbycostelement", q1.toArray());

            isCalByEle = calPolicy.getBoolean("calbycostelement");
            ThreadCache.put(cacheKey, isCalByEle);
        }
        return isCalByEle;
    }

    /**
     * 按照核算账簿维度,获取计算策略的多工厂标识
     *
     * @param costAccountIds 核算账簿ids
     */
    public static Map<Long, Boolean> getIsMultifactoryByCostAccount(Set<Long> costAccountIds) {
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<Long, Boolean> result = new HashMap<>(costAccountIds.size());
        // Ids that are missing or disabled get no entry, so callers see null from the map rather
        // than false for them.
        QFilter q = new QFilter("id", "in", costAccountIds).and("enable", "=", '1');
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
                "id,calpolicy.multifactoryaccount", q.toArray());

        //按照核算账簿id统计
        for (DynamicObject costAccount : costAccounts) {
            result.put(costAccount.getLong("id"), costAccount.getBoolean("calpolicy.multifactoryaccount"));
        }
        return result;
    }

    /**
     * 按照核算账簿+组织维度,获取成本类型组织列表
     *
     * @param orgIds 库存组织+核算组织ID集合
     */
    public static Map<String, Set<DynamicObject>> getCostTypeByOrg(Set<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<String, Set<DynamicObject>> result = new HashMap<>(orgIds.size());
        QFilter orgFilter = new QFilter("storageorgunit", "in", orgIds);
        // The or makes one query cover rows whose storage organization or whose accounting
        // organization is in orgIds; the bizstatus filter is applied alongside it.
        orgFilter.or("calorg", "in", orgIds);

        QFilter baseFilter = new QFilter("bizstatus", "=", "1");

        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg",
                "id,costaccount.id,calorg.id,storageorgunit.id,costtype.id,costtype.currency.amtprecision,effectdate,invaliddate", new QFilter[]{orgFilter, baseFilter});
        //拼接key:账簿id@库存组织id or 账簿id@核算组织id
        //error note : 不能只用储存组织或者calorg作为key,要配合核算账簿做为key的组成部分

        for (DynamicObject costTypeOrg : costTypeOrgs) {
            // For example, a row with cost account 5, storage organization id 0 and accounting
            // organization 9 gets key "5@9"; with storage organization 7 it would be "5@7". Rows
            // sharing a key are grouped into one set.
            String key = costTypeOrg.getString("costaccount.id");
            if (costTypeOrg.getLong("storageorgunit.id") > 0) {
                key += "@" + costTypeOrg.getLong("storageorgunit.id");
            } else {
                key += "@" + costTypeOrg.getLong("calorg.id");
            }

            if (result.containsKey(key)) {
                result.get(key).add(costTypeOrg);
                continue;
            }
            Set<DynamicObject> costTypeOrgSet = new HashSet<>();
            costTypeOrgSet.add(costTypeOrg);
            result.put(key, costTypeOrgSet);
        }
        return result;
    }

    @SdkDeprecated
    public static boolean getMultifactoryaccountByCalOrg(Long calorgid) {
        // A missing parameter maps to false; a present value is cast to Boolean.
        Object multifactoryaccount = getAppParam(calorgid, "multifactoryaccount");
        if (null == multifactoryaccount) {
            return false;
        }
        return (Boolean) multifactoryaccount;
    }

    public static Integer getAppCustomParaInt(String key) {
        String paramValue = getAppCustomPara(key);
        // An empty or absent value yields 0; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        if (StringUtils.isEmpty(paramValue)) return 0;
        return Integer.valueOf(paramValue);
    }

    public static String getAppCustomPara(String key) {
        Map<String, String> appCustomParaMap = getAppCustomParaMap(Collections.singleton(key));
        // Returns null when the key is neither configured nor has a non-empty default.
        return appCustomParaMap.get(key);
    }

    public static Map<String, String> getAppCustomParaMap(Set<String> keys) {
        AppCustomParam appCustomParam = new AppCustomParam("/KIUHEXROK3D");
        appCustomParam.getSearchKeySet().addAll(keys);
        Map<String, String> cusTomMap = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
        // Keys the service didn't return take their default from CalLimitParamConstant; keys whose
        // default is missing or empty stay absent. Defaults are put into the map the service
        // returned.
        for (String key : keys) {
            if (cusTomMap.containsKey(key)) {
                continue;
            }

            String defaultValue = CalLimitParamConstant.getKeyDefaultValueMap().get(key);
            if (StringUtils.isNotEmpty(defaultValue)) {
                cusTomMap.put(key, defaultValue);
            }
        }

        return cusTomMap;
    }

}
