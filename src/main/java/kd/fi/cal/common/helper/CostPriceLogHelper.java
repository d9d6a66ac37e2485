/*
 * Turns cost-record entries, or caller parameter rows, into maps of price-log field values, then
 * into log objects, and saves them. Each query builder loads the enabled cal ranges through
 * buildCalRangeInfo, adds their dimension fields to the select list, and maps every returned row
 * with buildBillsynValueMap. The maps are keyed by entry id, or by row index for parameter rows.
 * After a price lookup, the caller passes these maps with the result to buildCostPriceLogByResult
 * or buildFailCostPriceLogByResult, which write the result fields into them in place and create
 * the log objects. saveCalCostLogDys then fills in pricetype and currency and saves the logs in
 * batches inside a new transaction.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * 取价日志
 */
public class CostPriceLogHelper {
    /**
     * Entity that buildCostPriceLog creates; every key of a value map is set as a property of it,
     * so the map keys must match property names of this entity.
     */
    private static final String LOG_ENTITY = "cal_getcostprice_log";

    /**筛选字段信息*/
    private static final String SELECT_FIELDS = "id,calorg,costaccount,entry.material as material,billno,billtype,storageorgunit,entry.calrange as calrange,entry.caldimension as caldimension,"
            + "bookdate,entry.id as eid,entry.caldimension.caldimension as caldimensionstr,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr";

    /**
     * Snapshot of the enabled cal ranges built by buildCalRangeInfo and passed unchanged into the
     * query and row-mapping steps.
     */
    private static class CalRangeInfo {

        /**
         * Keyed by cal range masterid and holds only ranges that have no entry rows; every value
         * is true, so callers test presence with containsKey.
         */
        final Map<Long, Boolean> rangeEmptyEntrysMap;
        /**
         * Union of the trimmed field keys from every enabled range's divide-basis and
         * cal-dimension strings; buildSelectFields turns these into extra columns.
         */
        final Set<String> dimensionFieldSet;

        CalRangeInfo(Map<Long, Boolean> rangeEmptyEntrysMap, Set<String> dimensionFieldSet) {
            this.rangeEmptyEntrysMap = rangeEmptyEntrysMap;
            this.dimensionFieldSet = dimensionFieldSet;
        }
    }

    /**
     * 当月要素构建logValueMap - 情况1：按分录id及单据id查询
     */
    public static Map<Long, Map<String, Object>> buildEntryIdValueMap(Set<Long> costRecordEntryIds,
            Set<Long> costRecordIds, String pricetype) {
        // Returned only on the empty-input path; the query path returns the map built by
        // queryAndBuildValueMap instead.
        Map<Long, Map<String, Object>> result = new HashMap<>(CommonConstant.INIT_SIZE);

        if (costRecordEntryIds == null || costRecordEntryIds.isEmpty()) {
            return result;
        }

        QFilter filter = new QFilter("entry.id", "in", costRecordEntryIds);
        // The record-id condition is optional and only narrows the entry-id match; with no entry
        // ids nothing is queried at all.
        if (costRecordIds != null && !costRecordIds.isEmpty()) {
            filter.and("id", "in", costRecordIds);
        }

        return queryAndBuildValueMap(filter, pricetype, buildCalRangeInfo());
    }

    /**
     * 当月要素构建logValueMap - 情况2：按核算组织及业务单据查询
     */
    public static Map<Long, Map<String, Object>> buildEntryIdValueMapByOrgAndBill(Set<Long> calOrgIds,
            Set<Long> bizBillIds, String pricetype) {
        Map<Long, Map<String, Object>> result = new HashMap<>(CommonConstant.INIT_SIZE);

        if (calOrgIds == null || calOrgIds.isEmpty()) {
            return result;
        }

        QFilter filter = new QFilter("calorg.id", "in", calOrgIds);
        if (bizBillIds != null && !bizBillIds.isEmpty()) {
            filter.and("bizbillid", "in", bizBillIds);
        }
        // Entries of the two listed account types are left out, whatever the org and bill
        // conditions select.
        filter.and("entry.accounttype", "not in",
                new String[] { AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(), AccountTypeEnum.FIN_FOUT.getValue() });

        return queryAndBuildValueMap(filter, pricetype, buildCalRangeInfo());
    }

    /**
     * 当月要素构建logValueMap - 情况3：按成本账簿及物料查询
     *
     * @param paramMap       key是成本账簿，value是物料集合
     * @param pricetype      取价类型
     * @param currentPeriods key是成本账簿，value是成本账簿当前期间
     */
    public static Map<Long, Map<String, Object>> buildEntryIdValueMapByCostAccountAndMaterial(
            Map<Long, Set<Long>> paramMap, String pricetype,
            Map<Long, DynamicObject> currentPeriods) {
        Map<Long, Map<String, Object>> result = new HashMap<>(CommonConstant.INIT_SIZE);

        if (paramMap == null || paramMap.isEmpty()) {
            return result;
        }

        // Built once here and shared by every per-account input, so all inputs use the same select
        // list.
        CalRangeInfo calRangeInfo = buildCalRangeInfo();
        if (calRangeInfo == null) {
            return result;
        }

        // 构建算法参数
        List<OrmInput> inputList = new ArrayList<>(16);
        // One OrmInput per cost account, each with its own material and period conditions, so
        // different accounts can carry different material sets and date ranges.
        for (Entry<Long, Set<Long>> param : paramMap.entrySet()) {
            // 成本账簿过滤
            Long costAccountId = param.getKey();
            QFilter destFilter = new QFilter("costaccount", "=", costAccountId);

            // 物料过滤
            Set<Long> materialIds = param.getValue();
            // A null or empty material set drops the material condition, which selects every
            // material of that account.
            if (materialIds != null && !materialIds.isEmpty()) {
                destFilter.and("entry.material", "in", param.getValue());
            }

            // 条件过滤 - 返工且未生成凭证
            destFilter.and("entry.isrework", "=", "1");
            destFilter.and("isvoucher", "=", Boolean.FALSE);

            // 时间过滤
            DynamicObject period = currentPeriods.get(costAccountId);
            // Without a period for the account no date condition is added; with one, bookdate must
            // lie between begindate and enddate, both ends included.
            if (period != null) {
                Date begindate = period.getDate("begindate");
                Date enddate = period.getDate("enddate");
                destFilter.and("bookdate", ">=", begindate);
                destFilter.and("bookdate", "<=", enddate);
            }

            inputList.add(new OrmInput(CostPriceLogHelper.class.getName(), "cal_costrecord_subentity",
                    buildSelectFields(calRangeInfo.dimensionFieldSet), destFilter.toArray()));
        }

        // 多数据源批量查询
        if (!inputList.isEmpty()) {
            Algo algo = Algo.create(CostPriceLogHelper.class.getName());
            // All inputs are read as one data set; results are keyed only by eid, so an entry
            // matched by two inputs is stored once and the later row wins.
            try (DataSet destCostRecordDS = algo.createDataSet(inputList.toArray(new OrmInput[inputList.size()]))) {
                for (Row row : destCostRecordDS) {
                    result.put(row.getLong("eid"), buildBillsynValueMap(row, pricetype, calRangeInfo.rangeEmptyEntrysMap));
                }
            }
        }
        return result;
    }

    /**
     * 按传入参数行构建logValueMap，key为行号
     */
    public static Map<Long, Map<String, Object>> buildRowIndexValueMapByParms(List<Map<String, Object>> parms,
            String pricetype) {
        Map<Long, Map<String, Object>> result = new HashMap<>(CommonConstant.INIT_SIZE);

        if (parms == null || parms.isEmpty()) {
            return result;
        }

        // Each parameter row becomes one value map keyed by its rowIndex; a later row with the
        // same index replaces the earlier one.
        for (Map<String, Object> parm : parms) {
            Object rowIndexObj = parm.get("rowIndex");

            Long rowIndex;
            // rowIndex may be an Integer or a Long; any other type, or a missing value, skips the
            // row. For example, Integer 3 becomes key 3L.
            if (rowIndexObj instanceof Integer) {
                rowIndex = ((Integer) rowIndexObj).longValue();
            } else if (rowIndexObj instanceof Long) {
                rowIndex = (Long) rowIndexObj;
            } else {
                continue;
            }

            Map<String, Object> valueMap = new HashMap<>(CommonConstant.INIT_SIZE);
            // getLong yields null unless the stored value is already a Long, so an Integer org id
            // arrives as null; the material value is stored under the key materiel.
            valueMap.put("calorg", getLong(parm, "calorg"));
            valueMap.put("costaccount", getLong(parm, "costaccount"));
            valueMap.put("materiel", getLong(parm, "material"));
            valueMap.put("storageorgunit", getLong(parm, "storageorgunit"));
            // No cost record is read here, so the bookdate, bill and dimension keys are absent;
            // only the lookup time and price type are filled.
            valueMap.put("pricedatatime", new Date());
            valueMap.put("pricetype", pricetype);

            result.put(rowIndex, valueMap);
        }

        return result;
    }

    /**
     * 根据成本记录行构建logValueMap
     */
    public static Map<String, Object> buildBillsynValueMap(Row row, String pricetype,
            Map<Long, ?> rangeEmptyEntrysMap) {
        // Reads columns by the aliases defined in SELECT_FIELDS (eid, caldimensionstr,
        // dividebasisstr), so the row must come from a select list built by buildSelectFields.
        Map<String, Object> valueMap = new HashMap<>(CommonConstant.INIT_SIZE);

        valueMap.put("calorg", row.getLong("calorg"));
        valueMap.put("costaccount", row.getLong("costaccount"));
        valueMap.put("materiel", row.getLong("material"));
        valueMap.put("pricebillno", row.getString("billno"));
        valueMap.put("srcbilltype", row.getLong("billtype"));
        valueMap.put("storageorgunit", row.getLong("storageorgunit"));
        valueMap.put("calrange", row.getLong("calrange"));
        valueMap.put("caldimension", row.getLong("caldimension"));
        // caldimensionstr holds a comma-separated list of field keys; buildDimValueStr turns it
        // into a '+'-joined label of this row's values for those fields.
        valueMap.put("caldimensionstr", buildDimValueStr(row, row.getString("caldimensionstr")));

        // 核算范围无分录时才取分摊维度标签
        Long calrange = row.getLong("calrange");
        // The row's calrange id is looked up among the masterid keys. Both branches store the
        // divide-basis id, but only a range without entries gets a real divide-basis label; every
        // other range gets the empty label.
        if (rangeEmptyEntrysMap != null && rangeEmptyEntrysMap.containsKey(calrange)) {
            valueMap.put("dividebasis", row.getLong("dividebasis"));
            valueMap.put("dividebasisstr", buildDimValueStr(row, row.getString("dividebasisstr")));
        } else {
            valueMap.put("dividebasis", row.getLong("dividebasis"));
            valueMap.put("dividebasisstr", emptyLabel());
        }

        valueMap.put("bookdate", row.getDate("bookdate"));
        // Holds the time this map was built, not a time reported by the price lookup;
        // buildRowIndexValueMapByParms sets this key the same way.
        valueMap.put("pricedatatime", new Date());
        valueMap.put("pricetype", pricetype);
        valueMap.put("pricebillid", row.getLong("id"));
        valueMap.put("pricebillentryid", row.getLong("eid"));

        return valueMap;
    }

    /**
     * 构建成功日志信息
     */
    public static List<DynamicObject> buildCostPriceLogByResult(CostPriceResultInfo result,
            Map<String, Object> valueMap, long startTime) {
        List<DynamicObject> list = new ArrayList<>(16);
        // An absent or empty value map yields no logs, even when the result holds prices.
        if (valueMap == null || valueMap.isEmpty()) {
            return list;
        }

        // 将取价结果合并到参数集合
        valueMap.put("priceobject", result.getPriceobject());
        valueMap.put("pricescheme", result.getPriceschemeId());
        valueMap.put("pricedimension", result.getPricedimension());
        valueMap.put("srcbillno", result.getSrcBillno());
        valueMap.put("srcbilldatetime", result.getSrcBookdate());

        valueMap.put("pricestatus", "su");
        valueMap.put("pricesource", result.getSrcPriceName());
        // pricetimes stores the caller's startTime as passed; no duration is computed here.
        valueMap.put("pricetimes", startTime);
        valueMap.put("traceid", RequestContext.get().getTraceId());
        valueMap.put("servicepoint", CacheKeyUtil.getAcctId());
        valueMap.put("log_tag", null);
        valueMap.put("log", null);

        // 要素维度 - 每个成本子要素记录一行
        Map<Long, BigDecimal> subElementMap = result.getCostSubElementUnitcostMap();
        // With sub-element prices there is one log per sub-element. For example, sub-elements 11
        // and 12 priced 2.5 and 4 give two logs that share every other field and differ only in
        // costsubelement and priceamount.
        if (subElementMap != null && !subElementMap.isEmpty()) {
            for (Entry<Long, BigDecimal> entry : subElementMap.entrySet()) {
                // 每行使用独立的集合，一个成本子要素+价格填充一行
                Map<String, Object> rowMap = new HashMap<>(valueMap);
                rowMap.put("costsubelement", entry.getKey());
                rowMap.put("priceamount", entry.getValue());

                DynamicObject log = buildCostPriceLog(rowMap);
                if (log != null) {
                    list.add(log);
                }
            }
        } else {
            // 金额维度 - 单价填充一行
            Map<String, BigDecimal> costMap = result.getEntryUnitcostMap();
            // If the unit-cost map exists but has no price key, priceamount is set to null; if the
            // map itself is null, the key is not written.
            if (costMap != null) {
                valueMap.put("priceamount", costMap.get("price"));
            }

            DynamicObject log = buildCostPriceLog(new HashMap<>(valueMap));
            if (log != null) {
                list.add(log);
            }
        }
        return list;
    }

    /**
     * 构建失败日志信息
     */
    public static List<DynamicObject> buildFailCostPriceLogByResult(CostPriceResultInfo result, List<Long> entryIds,
            Map<Long, Map<String, Object>> entryId_valueMap, String pricesource) {
        List<DynamicObject> list = new ArrayList<>(16);

        // Only entries listed in entryIds are logged, and only those with a non-empty map in
        // entryId_valueMap; the rest are skipped without notice.
        if (entryIds == null || entryIds.isEmpty()) {
            return list;
        }

        String traceId = RequestContext.get().getTraceId();
        String servicePoint = CacheKeyUtil.getAcctId();
        // A null or empty message becomes the empty string, so the length test below always has a
        // string to work on.
        String errMsg = StringUtils.isEmpty(result.getErrMsg()) ? "" : result.getErrMsg();
        // log_tag keeps the full message, while log keeps at most 200 characters plus an ellipsis;
        // a 250-character message gives 203 characters.
        String errMsgTrunc = errMsg.length() > 200 ? errMsg.substring(0, 200) + "..." : errMsg;

        for (Long entryId : entryIds) {
            Map<String, Object> valueMap = entryId_valueMap.get(entryId);
            if (valueMap == null || valueMap.isEmpty()) {
                continue;
            }

            // 将取价结果合并到参数集合
            valueMap.put("pricescheme", result.getPriceschemeId());
            valueMap.put("pricedimension", result.getPricedimension());

            valueMap.put("pricestatus", "fa");
            valueMap.put("traceid", traceId);
            valueMap.put("servicepoint", servicePoint);
            valueMap.put("priceobject", result.getPriceobject());

            valueMap.put("srcbilldatetime", null);
            valueMap.put("log_tag", errMsg);
            valueMap.put("log", errMsgTrunc);

            // 写入传入的取价来源
            if (!StringUtils.isEmpty(pricesource)) {
                valueMap.put("pricesource", pricesource);

            }

            DynamicObject log = buildCostPriceLog(valueMap);
            if (log != null) {
                list.add(log);
            }
        }
        return list;
    }

    /**
     * 构建日志行
     */
    public static DynamicObject buildCostPriceLog(Map<String, Object> valueMap) {

        // null signals that there is nothing to log; both result builders drop null logs.
        if (valueMap == null || valueMap.isEmpty()) {
            return null;
        }

        // Every map key is set as a property, including keys whose value is null, so the map's
        // keys must match property names of the log entity.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        for (Entry<String, Object> entry : valueMap.entrySet()) {
            log.set(entry.getKey(), entry.getValue());
        }

        return log;
    }

    /**
     * Loads all enabled cal ranges on every call; each query builder calls this once per
     * invocation, and nothing is kept between calls.
     */
    private static CalRangeInfo buildCalRangeInfo() {
        Map<Long, Boolean> rangeEmptyEntrysMap = new HashMap<>();
        Set<String> dimensionFieldSet = new HashSet<>();

        QFilter q = new QFilter("enable", "=", true);
        DynamicObject[] calRangeDys = BusinessDataServiceHelper.load("cal_bd_calrange",
                "masterid,entry,dividebasis,dividebasis.dividebasis,caldimension,caldimension.caldimension",
                q.toArray());
        for (DynamicObject calRangeDy : calRangeDys) {
            long masterId = calRangeDy.getLong("masterid");

            // 核算范围是否无分录
            DynamicObjectCollection entrys = calRangeDy.getDynamicObjectCollection("entry");
            if (entrys == null || entrys.isEmpty()) {
                // Only the presence of a masterid matters here, because the stored value is always
                // true.
                rangeEmptyEntrysMap.putIfAbsent(masterId, true);
            }

            // 分摊维度
            DynamicObject dividebasis = calRangeDy.getDynamicObject("dividebasis");
            if (dividebasis != null) {
                // Divide-basis and cal-dimension keys from all ranges go into one set, so a key
                // used by several ranges appears once.
                splitAndAdd(dividebasis.getString("dividebasis"), dimensionFieldSet);
            }

            // 核算维度
            DynamicObject caldimension = calRangeDy.getDynamicObject("caldimension");
            if (caldimension != null) {
                splitAndAdd(caldimension.getString("caldimension"), dimensionFieldSet);
            }
        }
        return new CalRangeInfo(rangeEmptyEntrysMap, dimensionFieldSet);
    }

    private static Map<Long, Map<String, Object>> queryAndBuildValueMap(QFilter filter, String pricetype,
            CalRangeInfo calRangeInfo) {
        Map<Long, Map<String, Object>> result = new HashMap<>(CommonConstant.INIT_SIZE);
        // Uses the same select list as the multi-input path, so buildBillsynValueMap finds the
        // same aliases in both paths.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostPriceLogHelper.class.getName(),
                "cal_costrecord_subentity", buildSelectFields(calRangeInfo.dimensionFieldSet), filter.toArray(), null)) {

            for (Row row : dataSet) {
                // Keyed by entry id, so a record with several matching entries gives one map per
                // entry.
                result.put(row.getLong("eid"), buildBillsynValueMap(row, pricetype, calRangeInfo.rangeEmptyEntrysMap));
            }
        }
        return result;
    }

    private static String buildSelectFields(Set<String> dimensionFieldSet) {
        StringBuilder sb = new StringBuilder(SELECT_FIELDS);
        // Names and aliases already produced by SELECT_FIELDS; a dimension field matching one of
        // them is not appended again, which avoids a duplicate column.
        Set<String> existing = new HashSet<>(Arrays.asList( "id", "calorg",
                "costaccount", "material", "billno", "billtype", "storageorgunit", "calrange", "caldimension",
                "bookdate", "eid", "caldimensionstr", "dividebasis", "dividebasisstr"));

        // With no dimension fields, the metadata lookup is skipped and the base select list is
        // returned.
        if (dimensionFieldSet.isEmpty()) {
            return sb.toString();
        }

        // 动态添加实体中已存在的维度字段（分录字段加 entry. 前缀）
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        for (String field : dimensionFieldSet) {
            if (existing.contains(field)) {
                continue;
            }

            IDataEntityProperty property = entityType.findProperty(field);
            // Dimension keys that the cost-record entity does not have are dropped instead of
            // being sent to the query.
            if (property == null) {
                continue;
            }

            // 分录字段需要entry前缀，并以原字段名作别名
            if (property.getParent() instanceof EntryType) {
                sb.append(",entry.").append(field).append(" as ").append(field);
            } else {
                sb.append(",").append(field);
            }
            existing.add(field);
        }
        return sb.toString();
    }

    /**
     * 构建维度字符串标签
     *
     * @param row
     * @param fieldKeys 维度字段标识集合
     */
    private static String buildDimValueStr(Row row, String fieldKeys) {
        // 1. 维度为空直接返回空标签
        if (StringUtils.isEmpty(fieldKeys)) {
            // An empty or null field-key string gives only the empty label.
            return emptyLabel();
        }

        // 2. 实体元数据
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");

        // 3. 批量预加载基础资料对象（减少后续查询次数）
        String[] fields = fieldKeys.split(",");
        // 按字段分组，存储每个字段下需要加载的id（去重）
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>(8);

        // First pass: gather the non-zero ids of base-data fields, grouped by field, so each base
        // entity is loaded once; assist is left out here and printed later as a raw id.
        for (String field : fields) {
            field = field.trim();
            // 跳过"assist"字段，同时确保元数据不为null
            if (field.isEmpty() || "assist".equals(field) || costRecordEntityType == null) {
                continue;
            }
            IDataEntityProperty property = costRecordEntityType.findProperty(field);
            // Zero is treated like null, so a field holding 0L is neither loaded nor named.
            if (property instanceof BasedataProp && row.get(field) != null && !Long.valueOf(0).equals(row.get(field))) {
                baseDataIdMap.computeIfAbsent(field, k -> new HashSet<>()).add(row.get(field));
            }
        }

        // 统一加载基础资料对象
        Map<Object, DynamicObject> objCache = new HashMap<>(CommonConstant.INIT_SIZE);
        // objCache is keyed by id alone, so the objects loaded for all fields are merged into one
        // map.
        if (costRecordEntityType != null) {
            for (Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
                String field = entry.getKey();
                IDataEntityProperty property = costRecordEntityType.findProperty(field);
                if (!(property instanceof BasedataProp)) {
                    continue;
                }
                String entity = ((BasedataProp) property).getBaseEntityId();
                // owner is loaded from bos_org, whatever base entity its property names.
                if ("owner".equals(field)) {
                    entity = "bos_org";
                }
                // 批量加载并缓存，避免循环内重复查询
                objCache.putAll(
                    BusinessDataServiceHelper.loadFromCache(entry.getValue().toArray(), entity));
            }
        }

        // 4. 构建标签
        StringBuilder sb = new StringBuilder();
        // Second pass keeps the order of fieldKeys and joins the values with '+'; for example,
        // keys 'a,b' whose values resolve to X and to an empty value give 'X+' followed by the
        // empty label.
        for (String field : fields) {
            field = field.trim();
            // 跳过空字段，保证标签一致性
            if (field.isEmpty()) {
                continue;
            }
            // The separator goes before every part except the first, so skipped blank keys leave
            // no doubled '+'.
            if (sb.length() > 0) {
                sb.append("+");
            }
            IDataEntityProperty property = costRecordEntityType != null ? costRecordEntityType.findProperty(field) : null;
            Object val = row.get(field);
            // 基础资料字段
            if (property instanceof BasedataProp) {
                // 空值处理
                if (val == null || Long.valueOf(0).equals(val)) {
                    sb.append(emptyLabel());
                } else {
                    // assist prints its numeric id, or the empty label when the value converts to
                    // 0.
                    if ("assist".equals(field)) {
                        Long id = toLong(val);
                        sb.append(id.equals(0L) ? emptyLabel() : id);
                    } else {
                        Long id = toLong(val);
                        DynamicObject obj = objCache.get(id);
                        // 对象不存在，兜底返回id
                        if (obj == null) {
                            sb.append(id);
                        } else if ("tracknumber".equals(field) || "configuredcode".equals(field)) {
                            // 跟踪号/配置号，使用number字段
                            sb.append(obj.get("number"));
                        } else {
                            // 普通基础资料，优先用元数据的nameProperty，兜底用name字段
                            String baseEntity = ((BasedataProp) property).getBaseEntityId();
                            // The name property comes from the base entity's metadata; when that
                            // type is not base data, or names no property, the name field is read.
                            MainEntityType baseEntityType = MetadataServiceHelper.getDataEntityType(baseEntity);
                            String nameField = baseEntityType instanceof BasedataEntityType ?
                                ((BasedataEntityType) baseEntityType).getNameProperty() : null;
                            if (StringUtils.isEmpty(nameField)) {
                                nameField = "name";
                            }
                            sb.append(obj.get(nameField));
                        }
                    }
                }
            } else {
                // 非基础资料，空字段兜底空标签
                sb.append(val == null ? emptyLabel() : val);
            }
        }
        return sb.toString();
    }

    /**
     * Splits a comma-separated key list, trims each part and adds the non-blank ones; null or
     * empty input adds nothing.
     */
    private static void splitAndAdd(String fieldKeys, Set<String> set) {
        if (StringUtils.isEmpty(fieldKeys)) {
            return;
        }
        for (String s : fieldKeys.split(",")) {
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) {
                set.add(trimmed);
            }
        }
    }

    /**
     * Only an exact Long passes; an Integer, a String or a missing value gives null.
     */
    private static Long getLong(Map<String, Object> map, String key) {
        Object val = map.get(key);
        return val instanceof Long ? (Long) val : null;
    }

    /**
     * Non-Long values are converted through their text, so Integer 7 and the string "7" both give
     * 7L; text that is not a number throws NumberFormatException.
     */
    private static Long toLong(Object val) {

        return (val instanceof Long) ? (Long) val :  Long.valueOf(val.toString());
    }

    private static String emptyLabel() {
        // Localised text resolved through ResManager on every call; every label uses it to stand
        // for an absent value.
        return ResManager.loadKDString("空", "CalculateOutCostListPlugin_0", "fi-cal-formplugin", new Object[0]);
    }

    /**
     * 取价日志保存
     * @param calCostLogDys
     * @param pricetype
     */
    public static void saveCalCostLogDys(Set<DynamicObject> calCostLogDys, String pricetype) {
        // Only an empty set returns early; the set itself must not be null.
        if (calCostLogDys.isEmpty()) {
            return;
        }
        // 预加载成本账簿的核算本位币，避免循环内逐条查询
        Set<Long> costAccountIds = new HashSet<>(16);
        // Collects the distinct non-zero account ids first, so all currencies come from one query
        // instead of one query per log.
        for (DynamicObject logDy : calCostLogDys) {
            Long costAccountId = logDy.getLong("costaccount");
            if (costAccountId != null && costAccountId != 0) {
                costAccountIds.add(costAccountId);
            }
        }
        Map<Long, Long> costAccountCurrencyMap = new HashMap<>(CommonConstant.INIT_SIZE);
        if (!costAccountIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", costAccountIds);
            try (DataSet ds = QueryServiceHelper.queryDataSet(CostPriceLogHelper.class.getName(),
                    "cal_bd_costaccount", "id,calpolicy.currency as currency", filter.toArray(), null)) {
                for (Row row : ds) {
                    // Maps each account id to the currency of its cal policy.
                    costAccountCurrencyMap.put(row.getLong("id"), row.getLong("currency"));
                }
            }
        }
        // 补齐pricetype/currency字段
        for (DynamicObject logDy : calCostLogDys) {
            // A non-empty pricetype overwrites whatever pricetype each log already has; a null or
            // empty one leaves the logs as built.
            if (pricetype != null && !StringUtils.isEmpty(pricetype)) {
                logDy.set("pricetype", pricetype);
            }
            Long costAccountId = logDy.getLong("costaccount");
            // Logs without an account, or whose account has no currency, keep their existing
            // currency value.
            Long currencyId = costAccountCurrencyMap.get(costAccountId);
            if (currencyId != null && currencyId != 0) {
                logDy.set("currency", currencyId);
            }
        }
        // 取价日志独立持久化,开启单独事务
        try (TXHandle tx = TX.requiresNew()) {
            // The saves run inside the new transaction opened just above, separate from any
            // transaction the caller holds.
            List<DynamicObject> batchList = new ArrayList<>(16);
            for (DynamicObject logDy : calCostLogDys) {
                batchList.add(logDy);
                // A batch is saved once it grows past 1000 logs, that is at 1001; 2500 logs are
                // saved as 1001, 1001 and 498.
                if (batchList.size() > 1000) {
                    SaveServiceHelper.save(batchList.toArray(new DynamicObject[0]));
                    batchList = new ArrayList<>(16);
                }
            }
            // Saves the remainder; this is skipped when the count is an exact multiple of 1001.
            if (!batchList.isEmpty()) {
                SaveServiceHelper.save(batchList.toArray(new DynamicObject[0]));
            }
        }
    }
}
