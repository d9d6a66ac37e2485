/*
 * Reads options from the single cost-accounting settings record (entity cal_setting with a fixed
 * id) and turns its fields into arrays, sets, strings and flags. Every getter starts from
 * getSettingObj, which picks a cached or a fresh load according to a database parameter, and then
 * reads one field. Multi-select base data collections are read through each entry's fbasedataid,
 * and comma-separated field lists are trimmed or split. The helpers also copy extension fields
 * from a source object to a destination using enabled purchase-inbound bill rules, and choose the
 * bill type used for cost adjustment.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.sdk.annotation.SdkDeprecated;

public class CommonSettingHelper {
    /**
     * Primary key of the settings row that getSettingObj loads.
     */
    public static final long ID = 683799445774680063L;

    public static DynamicObject[] getExpenseBillType() {
        DynamicObject setting = getSettingObj();
        DynamicObjectCollection col = setting.getDynamicObjectCollection("expensebilltype");
        // The array has one slot per entry, and an entry whose fbasedataid is null leaves its slot
        // null, so callers must skip null slots.
        DynamicObject[] billtypes = new DynamicObject[col.size()];
        for (int i = 0; i < billtypes.length; i++) {
            DynamicObject billTypeDyc = col.get(i).getDynamicObject("fbasedataid");
            if (billTypeDyc != null) {
                billtypes[i] = billTypeDyc;
            }
        }
        return billtypes;
    }

    public static Object[] getZeroInOutBizTypeIds() {
        DynamicObject setting = getSettingObj();
        DynamicObjectCollection col = setting.getDynamicObjectCollection("zeroinoutbiztype");
        // As in getExpenseBillType, slots stay null for entries without base data; filled slots
        // hold primary key values.
        Object[] bizTypeIds = new Object[col.size()];
        for (int i = 0; i < bizTypeIds.length; i++) {
            DynamicObject bizDyc = col.get(i).getDynamicObject("fbasedataid");
            if (bizDyc != null) {
                bizTypeIds[i] = bizDyc.getPkValue();
            }
        }
        return bizTypeIds;
    }

    public static Object[] getExpenseBillTypeIDs() {
        DynamicObject setting = getSettingObj();
        DynamicObjectCollection col = setting.getDynamicObjectCollection("expensebilltype");
        Object[] billTypeIds = new Object[col.size()];
        for (int i = 0; i < billTypeIds.length; i++) {
            DynamicObject billTypeDyc = col.get(i).getDynamicObject("fbasedataid");
            if (billTypeDyc != null) {
                billTypeIds[i] = billTypeDyc.getPkValue();
            }
        }
        return billTypeIds;
    }

    public static String[] getEstimatestandards() {
        DynamicObject setting = getSettingObj();
        String standards = setting.getString("esstandards");
        // Drops the first and last character, expecting a value wrapped in separators: ",a,b,"
        // becomes "a,b" and then [a, b].
        standards = standards.substring(1, standards.length() - 1);
        return standards.split(",");
    }

    public static DynamicObject getEsCurrency() {
        DynamicObject setting = getSettingObj();
        return setting.getDynamicObject("escurrency");
    }

    public static String[] getDivideBasis(){
        String divideBasisStr = getDivideBasisStr();
        // An empty setting yields an array holding one empty string, because splitting "" gives
        // [""].
        return divideBasisStr.split(",");
    }

    public static String getDivideBasisStr(){
        DynamicObject setting = getSettingObj();
        String divideBasisStr = setting.getString("dividebasiscols");
        // Only one leading and one trailing comma are removed: ",qty,amount," becomes
        // "qty,amount".
        if (divideBasisStr.startsWith(",")){
            divideBasisStr = divideBasisStr.substring(1, divideBasisStr.length());
        }
        if (divideBasisStr.endsWith(",")){
            divideBasisStr = divideBasisStr.substring(0, divideBasisStr.length()-1);
        }
        return divideBasisStr;
    }

    /**
     * 获取核算维度字段字符串
     *
     * @return 以逗号分隔的字段字符串
     */
    public static String getCalDimensionStr(){
        DynamicObject setting = getSettingObj();
        String calDimensionStr = setting.getString("caldimensioncols");
        if (calDimensionStr.startsWith(",")){
            calDimensionStr = calDimensionStr.substring(1, calDimensionStr.length());
        }
        if (calDimensionStr.endsWith(",")){
            calDimensionStr = calDimensionStr.substring(0, calDimensionStr.length()-1);
        }
        return calDimensionStr;
    }

    /**
     * 获取核算维度字段名的数组
     *
     * @return
     */
    public static String[] getCalDimension(){
        String calDimensionStr = getCalDimensionStr();
        // Unlike getGroupCol, empty pieces are kept here, so "a,,b" gives [a, "", b].
        return calDimensionStr.split(",");
    }

    /**
     * Returns null when the setting is empty; otherwise it keeps only non-empty pieces, so ",a,,b"
     * gives [a, b].
     */
    public static String[] getGroupCol() {
        DynamicObject setting = getSettingObj();
        String calgroupcols = setting.getString("calgroupcols");
        String[] cols = null;
        List<String> list =  new ArrayList();
        if(!StringUtils.isEmpty(calgroupcols)) {
            String[] splits = calgroupcols.split(",");
            for ( String split: splits) {
                if(!StringUtils.isEmpty(split)) {
                    list.add(split);
                }
            }
            cols = list.toArray(new String[0]);
        }
        return cols;
    }

    /**
     * Uses the same splitting rules as getGroupCol, applied to calculateincostfilter.
     */
    public static String[] getCalculateInCostFilter() {
        DynamicObject setting = getSettingObj();
        String filterStr = setting.getString("calculateincostfilter");
        String[] filters = null;
        List<String> list =  new ArrayList();
        if(!StringUtils.isEmpty(filterStr)) {
            String[] splits = filterStr.split(",");
            for ( String split: splits) {
                if(!StringUtils.isEmpty(split)) {
                    list.add(split);
                }
            }
            filters = list.toArray(new String[0]);
        }
        return filters;
    }
    /**
     * Uses the same splitting rules as getGroupCol, applied to expcostfilter.
     */
    public static String[] getExpCostFilter() {
        DynamicObject setting = getSettingObj();
        String filterStr = setting.getString("expcostfilter");
        String[] filters = null;
        List<String> list =  new ArrayList();
        if(!StringUtils.isEmpty(filterStr)) {
            String[] splits = filterStr.split(",");
            for ( String split: splits) {
                if(!StringUtils.isEmpty(split)) {
                    list.add(split);
                }
            }
            filters = list.toArray(new String[0]);
        }
        return filters;
    }

    public static DynamicObject getSettingObj() {
        // The cached object is always loaded first. Only when the parameter equals 0 is it
        // replaced by a fresh database load; any other value keeps the cached copy, so every
        // getter in this class follows this one choice.
        int loadDatamodel = CalDbParamServiceHelper.getInteger(CalDbParamConstant.LOAD_FROM_CACHE_QUERY);
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache(ID, "cal_setting");
        if (loadDatamodel == 0) {
            setting = BusinessDataServiceHelper.loadSingle(ID, "cal_setting");
        }
        return setting;
    }

    /**
     * 获取核算设置中指定分录的基础资料编码
     *
     * @param entryName 分录字段名
     * @return
     */
    public static Set<String> getBizEntityNumbers(String entryName) {
        // entryName must name a multi-select base data collection of the setting. Entries without
        // base data are skipped, and equal numbers collapse into one.
        DynamicObject setting = getSettingObj();
        DynamicObjectCollection biztypes = setting.getDynamicObjectCollection(entryName);
        Set<String> numbers = new HashSet<>();
        for (DynamicObject biztype : biztypes) {
            DynamicObject bizTypeDyc = biztype.getDynamicObject("fbasedataid");
            if (bizTypeDyc == null) {
                continue;
            }
            numbers.add(bizTypeDyc.getString("number"));
        }
        return numbers;
    }

    public static Set<String> getExFieldSet() {
        Set<String> exFieldSet = new HashSet<>();
        // Only enabled rules whose source bill number is im_purinbill are read, and the query
        // returns one row per fieldmap entry.
        QFilter filter = new QFilter("sourcebill.number", "=", "im_purinbill");
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection purRules = QueryServiceHelper.query("cal_calbillrule",
                "id,fieldmap.calfield,fieldmap.isextendfield", filter.toArray(), null);
        for (DynamicObject rule : purRules) {
            // Keeps only the calculation fields that are flagged as extension fields.
            if (rule.getBoolean("fieldmap.isextendfield")) {
                exFieldSet.add(rule.getString("fieldmap.calfield"));
            }
        }
        return exFieldSet;
    }

    /**
     * 扩展字段值传递
     *
     * @param srcEntityType
     * @param srcInfo
     */
    public static void setExFieldValue(Set<String> exFieldSet, MainEntityType destEntiyType, MainEntityType srcEntityType, DynamicObject destInfo, DynamicObject srcInfo) {
        if (exFieldSet == null || exFieldSet.isEmpty()) {
            return;
        }
        for (String exField : exFieldSet) {
            // Fields that either entity type lacks are skipped without notice.
            IDataEntityProperty srcProperty = srcEntityType.findProperty(exField);
            IDataEntityProperty destProperty = destEntiyType.findProperty(exField);
            if (srcProperty != null && destProperty != null) {
                if (srcProperty instanceof BasedataProp) {
                    // A base data field is copied as the source's "<field>_id" value, so the
                    // destination receives the id rather than the object.
                    destInfo.set(exField, srcInfo.get(exField + "_id"));
                } else {
                    destInfo.set(exField, srcInfo.get(exField));
                }
            }
        }
    }

    /**
     * 扩展字段值传递
     * 由入库单传递到核算单
     *
     * @param srcEntityType
     * @param srcInfo
     */
    public static void setExFieldValue(MainEntityType destEntiyType, MainEntityType srcEntityType, DynamicObject destInfo, DynamicObject srcInfo) {
        // Runs the rule query on every call; when copying many objects, fetch the set once and use
        // the five-argument overload.
        Set<String> exFieldSet = getExFieldSet();
        setExFieldValue(exFieldSet, destEntiyType, srcEntityType, destInfo, srcInfo);
    }

    /**
     * 获取成本调整单调整操作单据类型
     *
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getCostAdjustOutBillType() {
        // Looks in caloutbilltypes and prefers bill type number im_SalOutBill_STD_BT_S when it is
        // configured there.
        return getBillType("caloutbilltypes", "im_SalOutBill_STD_BT_S");
    }

    /**
     * 获取成本调整单调整操作单据类型
     *
     * @return
     */
    public static DynamicObject getCostAdjustInBillType() {
        // Looks in calinbilltypes and prefers bill type number im_PurInBill_STD_BT_S when it is
        // configured there.
        return getBillType("calinbilltypes", "im_PurInBill_STD_BT_S");
    }

    /**
     * 根据核算设置中的单据类型字段名称及设置的默认单据查询单据
     * @param billTypeName  单据类型字段
     * @param defaultBillTypeNum 默认情况下需寻找的单据编码
     * @return 需要的单据
     */
    private static DynamicObject getBillType(String billTypeName, String defaultBillTypeNum) {
        // Returns the default bill type when it appears among the configured entries, otherwise
        // the base data of the first entry, and null when nothing is configured.
        DynamicObject setting = getSettingObj();
        DynamicObjectCollection billTypes = setting.getDynamicObjectCollection(billTypeName);
        // 默认单据
        DynamicObject[] defaultBillTypes = BusinessDataServiceHelper.load("bos_billtype", "billtype",
                new QFilter[]{new QFilter("number", "=", defaultBillTypeNum)});
        DynamicObject defaultBillType = null;
        // The default is looked up by number with only the billtype property selected; if none is
        // found, only the first-entry rule can apply.
        if (defaultBillTypes != null && defaultBillTypes.length > 0) {
            defaultBillType = defaultBillTypes[0];
        }
        boolean isContain = false;
        /*
         单据类型参数中包含默认单据类型时取默认单据类型，否则取第一个单据类型。
         */
        if (billTypes.size() >= 1) {
            for (DynamicObject billtype : billTypes) {
                DynamicObject bizTypeDyc = billtype.getDynamicObject("fbasedataid");
                // 防空
                if (bizTypeDyc == null) {
                    continue;
                }
                // Entries are matched to the default by comparing their id strings, and entries
                // without base data are skipped during the search.
                if (defaultBillType != null && defaultBillType.getString("id").equals(bizTypeDyc.getString("id"))) {
                    isContain = true;
                    break;
                }
            }
            // 默认单据包含在单据类型参数之中，则返回默认单据
            if (isContain) {
                return defaultBillType;
            }
            // 如果不包含，就取单据类型参数中的第一个。
            DynamicObject billTypeDyc = billTypes.get(0);
            // The first entry is taken even when its base data is empty, in which case null is
            // returned.
            if (billTypeDyc == null) {
                return null;
            } else {
                return billTypeDyc.getDynamicObject("fbasedataid");
            }
        }
        return null;
    }

    /**
     * 获取不需要更新余额的业务类型id
     *
     * @return
     */
    @SdkDeprecated
    public static Set<Long> getNotUpdBalBizType() {
        DynamicObject setting = getSettingObj();
        DynamicObjectCollection bizTypeColl = setting.getDynamicObjectCollection("notupdatebalance");
        // Collects the long ids of entries that have base data; duplicates collapse.
        Set<Long> bizTypeIdSet = new HashSet<>(bizTypeColl.size());
        for (DynamicObject bizType : bizTypeColl) {
            DynamicObject bizTypeDyc = bizType.getDynamicObject("fbasedataid");
            if (bizTypeDyc == null) {
                continue;
            }
            bizTypeIdSet.add(bizTypeDyc.getLong("id"));
        }
        return bizTypeIdSet;
    }

    /**
     * 是否启用新计划单。
     *
     * @return true表示启用
     */
    public static Boolean isUseNewPlan() {
        DynamicObject settingObj = getSettingObj();
        // Each call reloads the setting through getSettingObj, so the flag follows the current
        // cache choice.
        return settingObj.getBoolean("usenewplan");
    }

    /**
     * 获取核算设置中的盘点对象
     *
     * @return
     */
    public static Set<String> getCheckObject() {
        DynamicObject setting = getSettingObj();
        DynamicObjectCollection checkobjects = setting.getDynamicObjectCollection("checkobject");
        // Ids are kept as strings here, unlike getNotUpdBalBizType, which keeps longs.
        Set<String> objectIdSet = new HashSet<>(checkobjects.size());
        for (DynamicObject object : checkobjects) {
            DynamicObject checkDyc = object.getDynamicObject("fbasedataid");
            if (checkDyc == null) {
                continue;
            }
            objectIdSet.add(checkDyc.getString("id"));
        }
        return objectIdSet;
    }

    public static Boolean accountrange_enable() {
        DynamicObject settingObj = getSettingObj();
        // The flag is read on each call, so it goes through the same cache choice as every other
        // getter.
        return settingObj.getBoolean("accountrange_enable");
    }


}
