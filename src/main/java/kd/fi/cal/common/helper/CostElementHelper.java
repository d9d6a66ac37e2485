/*
 * Keeps the cost-element breakdown of cost records, cost adjustments, initial bills and
 * standard-cost difference bills consistent with their entries. Entry totals are rolled up from
 * detail rows, either by batch SQL updates or in memory on loaded objects. Other methods decide
 * which sub-element and element pair applies to a material, cost type or expense item, using local
 * queries or the remote macc/cad SubElementAndMatService, and then generate or refill the
 * sub-element rows. Pairs travel as two-element arrays in the order [sub-element, element], keyed
 * by strings such as "costTypeId|materialId". Three lookups are cached per thread in ThreadCache,
 * and each overload that takes a Set of header ids sets a sharding hint before delegating.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

public class CostElementHelper {

    /**
     * Logger used by buildExitemElement to record a failed query before rethrowing it.
     */
    private static Log log = LogFactory.getLog(CostElementHelper.class);
    /**
     * insertCostElements puts new detail objects into sets of at most this many and saves each set
     * with its own call.
     */
    private static final int BATCH_SIZE = 100000;
    private static final String DEFAULT_MATSUBELEMENT = "default_matsubelement";
    /**
     * ThreadCache key under which getEnableCalByEleCostAcctIds keeps its account id set.
     */
    private static final String CAL_BALANCE_ENABLECALBYELEMENTCOSTACCOUNTIDS = "cal_balance_enablecalbyelementcostaccountids";
    /**
     * ThreadCache key under which getDefMatEleId4MatWf keeps the chosen type-001 sub-element id.
     */
    private static final String DEFAULT_MATSUBELEMENT_MATWF = "default_matsubelement_matwf";
    /**
     * ThreadCache key under which getDefProcessEleId4MatWf keeps the chosen type-005 sub-element
     * id.
     */
    private static final String DEFAULT_PROCESS_SUB_ELE_CACHE_KEY = "default_process_sub_ele_cache_key";

    /**
     * Fallback that getDefProcessEleId4MatWf returns and caches when no enabled, synced type-005
     * sub-element is found.
     */
    private static final Long DEFAULT_PROCESS_SUB_ELEMENT = CommonConstant.OUTSOURCEPROCESS_SUBCOSTELEMENT;

    /**
     * Sets a sharding hint on t_cal_calcostrecord limited to the header ids in idSet and runs the
     * array overload inside it. idSet should cover the headers that own entryIds so the hint
     * reaches every updated row; try-with-resources closes the hint when the update ends.
     */
    public static void calCostRecordMaterialCost(Long[] entryIds, Set<Long> idSet){
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, idSet)})){
            ctx.set();
            calCostRecordMaterialCost(entryIds);
        }
    }

    /**
     * Derives material cost as the remainder of actual cost after fee, process cost, manufacture
     * cost and resource, and writes it only to entries whose stored values differ. Example: actual
     * 100, fee 10, process 20, manufacture 0, resource 0 gives 70; with baseqty 7 the unit cost is
     * 70/7 = 10, rounded half-up to DEFAULT_PRICEPRECISION decimals.
     */
    public static void calCostRecordMaterialCost(Long[] entryIds){
        String sql = "update t_cal_calcostrecordentry set funitmaterialcost = ?,fmaterialcost = ? where fentryid = ? ";
        int pricePrecision = CommonConstant.DEFAULT_PRICEPRECISION;

        List<Object[]> paramList = new ArrayList<>();

        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord", "entry.id,entry.baseqty,entry.actualcost,entry.unitactualcost,entry.fee,entry.processcost,entry.manufacturecost,entry.resource,entry.materialcost,entry.unitmaterialcost",
                new QFilter("entry.id","in",entryIds).toArray(), null);
        try {
            for(Row row:dataSet){
                long entryId = row.getLong("entry.id");
                BigDecimal oldMaterialCost = row.getBigDecimal("entry.materialcost");
                BigDecimal oldUnitMaterialCost = row.getBigDecimal("entry.unitmaterialcost");

                BigDecimal actualcost = row.getBigDecimal("entry.actualcost");
                BigDecimal unitActualCost = row.getBigDecimal("entry.unitactualcost");
                BigDecimal fee = row.getBigDecimal("entry.fee");
                BigDecimal processcost = row.getBigDecimal("entry.processcost");
                BigDecimal manufacturecost = row.getBigDecimal("entry.manufacturecost");
                BigDecimal resource = row.getBigDecimal("entry.resource");
                BigDecimal materialcost = actualcost.subtract(fee).subtract(processcost).subtract(manufacturecost).subtract(resource);
                BigDecimal unitMaterialcost = BigDecimal.ZERO;
                // When nothing is deducted the material cost equals the actual cost, so the unit
                // actual cost is copied unchanged and no division takes place. Otherwise a zero
                // baseqty would make divide throw ArithmeticException.
                if(materialcost.compareTo(actualcost) == 0 ){
                    unitMaterialcost = unitActualCost;
                }else{
                    BigDecimal baseqty = row.getBigDecimal("entry.baseqty");
                    unitMaterialcost = materialcost.divide(baseqty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                }
                // compareTo ignores scale, so 70 and 70.00 count as equal and cause no update. A
                // row is queued when either the amount or the unit value changed.
                if (materialcost.compareTo(oldMaterialCost) != 0 || unitMaterialcost.compareTo(oldUnitMaterialCost) != 0) {
                    paramList.add(new Object[]{unitMaterialcost, materialcost, entryId});
                }
            }
        }finally {
            dataSet.close();
        }

        // The batch update is skipped when every entry already held the derived values.
        if (!paramList.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),sql, paramList);
        }
    }


    /**
     * Counterpart of calCostRecordMaterialCost that keeps material cost fixed and derives process
     * cost as the remainder. Example: actual 100, fee 10, material 70, manufacture 0, resource 0
     * gives process cost 20.
     */
    public static void calCostRecordProcessCost(Long[] entryIds){
        String sql = "update t_cal_calcostrecordentry set funitprocesscost = ?,fprocesscost = ? where fentryid = ? ";
        int pricePrecision = CommonConstant.DEFAULT_PRICEPRECISION;


        List<Object[]> paramList = new ArrayList<>();

        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord", "entry.id,entry.baseqty,entry.actualcost,entry.unitactualcost,entry.fee,entry.processcost,entry.manufacturecost,entry.resource,entry.materialcost",
                new QFilter("entry.id","in",entryIds).toArray(), null);
        try {
            for(Row row:dataSet){
                long entryId = row.getLong("entry.id");
                BigDecimal oldProcessCost = row.getBigDecimal("entry.processcost");

                BigDecimal actualcost = row.getBigDecimal("entry.actualcost");
                BigDecimal unitActualCost = row.getBigDecimal("entry.unitactualcost");
                BigDecimal fee = row.getBigDecimal("entry.fee");
                BigDecimal materialcost = row.getBigDecimal("entry.materialcost");
                BigDecimal manufacturecost = row.getBigDecimal("entry.manufacturecost");
                BigDecimal resource = row.getBigDecimal("entry.resource");
                BigDecimal processCost = actualcost.subtract(fee).subtract(materialcost).subtract(manufacturecost).subtract(resource);
                // Only a change in the amount triggers an update. The unit process cost is
                // computed only inside this branch, so an entry whose amount matches but whose
                // unit differs keeps its stored unit value.
                if (processCost.compareTo(oldProcessCost) != 0) {
                    BigDecimal unitProcessCost = BigDecimal.ZERO;
                    if(processCost.compareTo(actualcost) == 0 ){
                        unitProcessCost = unitActualCost;
                    }else{
                        BigDecimal baseqty = row.getBigDecimal("entry.baseqty");
                        unitProcessCost =  processCost.divide(baseqty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    }

                    paramList.add(new Object[]{unitProcessCost, processCost, entryId});
                }
            }
        }finally {
            dataSet.close();
        }

        if (!paramList.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),sql, paramList);
        }
    }

    /**
     * 按单据id设置分片上下文后计算成本记录单分录成本
     * @param entryIds
     * @param ids
     */
    public static void calCostRecordCost(Long[] entryIds, Set<Long> ids){
        // Same sharding wrapper as the material-cost overload, with ids being the cost-record
        // header ids that own entryIds.
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)})){
            ctx.set();
            calCostRecordCost(entryIds);
        }
    }

    /**
     * Rolls the cal_costrecord_detail rows of each entry up to four sums (standard, actual, unit
     * standard, unit actual) and writes them to the entry. Every entry found in cal_costrecord is
     * written, whether or not its values changed. An entry with no detail rows is absent from the
     * maps, so null values are bound for it.
     */
    public static void calCostRecordCost(Long[] entryIds){
        String sql = "update t_cal_calcostrecordentry set funitactualcost = ?,factualcost = ?,funitstandardcost = ?,fstandardcost = ?  where fentryid = ?";
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord_detail", "entryid,standardcost,actualcost,unitstandardcost,unitactualcost",
        	new QFilter("entryid","in",entryIds).toArray(), null);

        try {
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
                    "cal_costrecord", "localcurrency.priceprecision,entry.id,entry.baseqty,entry.costpricesource as costpricesource",
                new QFilter("entry.id", "in", entryIds).toArray(), null);
            try{

            // The unit fields are summed across an entry's sub-elements as well, so the entry's
            // unit actual cost is the sum of the per-sub-element unit costs. For example, 3 and 2
            // give 5; it is not recomputed as total divided by quantity.
            DataSet groupDataSet =	dataSet.groupBy(new String[] { "entryid" }).sum("standardcost").sum("actualcost").sum("unitstandardcost").sum("unitactualcost").finish();

            try {

               Map<Long,BigDecimal> standardMap = new HashMap<>();
               Map<Long,BigDecimal> actualMap = new HashMap<>();
               Map<Long,BigDecimal> unitStandardMap = new HashMap<>();
               Map<Long,BigDecimal> unitActualMap = new HashMap<>();
		       // Each grouped row holds one entry id, so each map gets at most one value per
		       // entry.
		       for(Row row:groupDataSet){
                   standardMap.put(row.getLong("entryid"), row.getBigDecimal("standardcost"));
                   actualMap.put(row.getLong("entryid"), row.getBigDecimal("actualcost"));
                   unitStandardMap.put(row.getLong("entryid"), row.getBigDecimal("unitstandardcost"));
                   unitActualMap.put(row.getLong("entryid"), row.getBigDecimal("unitactualcost"));
		       }
		       List<Object[]> paramList = new ArrayList<>();
		       // Rows are driven by the cost-record query, not by the detail groups, so the
		       // statement count equals the number of entries found in cal_costrecord.
		       for(Row row:costRecordDataSet){
		       	long entryId = row.getLong("entry.id");

		       	BigDecimal standardcost = standardMap.get(entryId);
                    BigDecimal actualcost = actualMap.get(entryId);
                    BigDecimal unitStandardCost = unitStandardMap.get(entryId);
                    BigDecimal unitActualCost = unitActualMap.get(entryId);
		       	paramList.add(new Object[]{unitActualCost, actualcost,unitStandardCost,standardcost, entryId});
		       }
		       DB.executeBatch(CommonUtils.getCalDBRouteKey(),sql, paramList);
		    } finally {
		    	groupDataSet.close();
		    }

            }finally {
                costRecordDataSet.close();
            }
        } finally {
			dataSet.close();
		}
    }

    /**
     * 按单据id设置分片上下文后计算成本记录单分录全部成本
     * @param entryIds
     * @param ids
     */
    public static void calCostRecordAllCost(Long[] entryIds, Set<Long> ids){
        // Sharding wrapper for calCostRecordAllCost, with ids being the owning cost-record header
        // ids.
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)})){
            ctx.set();
            calCostRecordAllCost(entryIds);
        }
    }

    /**
     * Rolls detail rows up twice: once per entry for the totals, and once per entry and
     * sub-element type for the per-type amounts. The results go to the entry columns, then unit
     * actual is aligned with unit standard where actual equals standard. Accounts whose policy
     * calculates by cost element get all five per-type amounts. Other accounts get only the totals
     * and the type-001 material amount.
     */
    public static void calCostRecordAllCost(Long[] entryIds){
        String sql = "update t_cal_calcostrecordentry set funitactualcost = ?,factualcost = ?,funitstandardcost = ?,fstandardcost = ?,funitmaterialcost = ?,fmaterialcost = ?,funitfee = ?,ffee = ?,funitprocesscost = ?,fprocesscost = ? where fentryid = ?";
        String sql_a = "update t_cal_calcostrecordentry set funitmanufacturecost = ?,fmanufacturecost = ?,funitresource = ?,fresource = ? where fentryid = ?";
        String sql1 = "update t_cal_calcostrecordentry set funitactualcost = ?,factualcost = ?,funitstandardcost = ?,fstandardcost = ?,funitmaterialcost = ?,fmaterialcost = ? where fentryid = ?";
        // The bill-id list is appended at run time, and the statement applies to every entry of
        // those bills, not only the entries in entryIds.
        String unitStandardCost2ActualCostSql = "update t_cal_calcostrecordentry set funitactualcost = funitstandardcost where factualcost <> 0 and factualcost = fstandardcost and fid in ";
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord_detail", "entryid,standardcost,actualcost,unitstandardcost,unitactualcost,costsubelement.type",
        	new QFilter("entryid","in",entryIds).toArray(), null);

        try {

        // copy() lets the same detail query feed both groupings; the second groupBy below works on
        // the original set.
        DataSet groupDataSet =	dataSet.copy().groupBy(new String[] { "entryid"}).sum("standardcost").sum("actualcost").sum("unitstandardcost").sum("unitactualcost").finish();

        try {

		   DataSet groupElementDataSet = dataSet.groupBy(new String[] { "entryid", "costsubelement.type" }).sum("standardcost").sum("actualcost").sum("unitstandardcost").sum("unitactualcost").finish();
		   try {
               DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord",
                       "id,costaccount.calpolicy.calbycostelement,localcurrency.priceprecision,entry.id,entry.baseqty", new QFilter("entry.id", "in", entryIds).toArray(),
		       null);

		       try {
                   Map<Long, BigDecimal> standardMap = new HashMap<>();
                   // Keyed by Object because one map holds both Long entry ids (totals) and
                   // "entryId|type" strings (per-type sums). A Long key never equals a String key,
                   // so the two kinds do not overwrite each other.
                   Map<Object, BigDecimal> actualMap = new HashMap<>();
                   Map<Long, BigDecimal> unitStandardMap = new HashMap<>();
                   Map<Object, BigDecimal> unitActualMap = new HashMap<>();
                   Set<String> billids = new HashSet<>(16);
               for (Row row : groupDataSet) {
                   standardMap.put(row.getLong("entryid"), row.getBigDecimal("standardcost"));
                   unitStandardMap.put(row.getLong("entryid"), row.getBigDecimal("unitstandardcost"));
                   actualMap.put(row.getLong("entryid"), row.getBigDecimal("actualcost"));
                   unitActualMap.put(row.getLong("entryid"), row.getBigDecimal("unitactualcost"));
			       }
		       for (Row row : groupElementDataSet) {
		       	// Example key: entry 1001 with type 001 becomes "1001|001". The type is
		       	// concatenated exactly as the query returns it.
		       	actualMap.put(row.getLong("entryid") + "|" + row.getString("costsubelement.type"), row.getBigDecimal("actualcost"));
                    unitActualMap.put(row.getLong("entryid") + "|" + row.getString("costsubelement.type"), row.getBigDecimal("unitactualcost"));
			       }
		       List<Object[]> paramList = new ArrayList<>();
               List<Object[]> paramList_a = new ArrayList<>();
                   List<Object[]> paramList1 = new ArrayList<>();
               for (Row row : costRecordDataSet) {
                       String billid = row.getString("id");
                   billids.add(billid);
		       	long entryId = row.getLong("entry.id");

		       	BigDecimal standardCost = standardMap.get(entryId);
                   BigDecimal actualCost = actualMap.get(entryId);
                   // Material cost comes from the "|001" bucket. Unlike the other types it is not
                   // defaulted to zero, so an entry without type-001 details binds null here.
                   BigDecimal materialCost = actualMap.get(entryId + "|001");
                   BigDecimal unitStandardCost = unitStandardMap.get(entryId);
                   BigDecimal unitActualCost = unitActualMap.get(entryId);
                   BigDecimal unitMaterialCost = unitActualMap.get(entryId + "|001");
                       boolean calbycostelement = row.getBoolean("costaccount.calpolicy.calbycostelement");
                       // Per-type amounts missing for an entry default to zero, so every
                       // cost-element column is written even when that type has no details.
                       if (calbycostelement) {
                           BigDecimal fee = actualMap.get(entryId + "|002");
                           fee = fee == null ? BigDecimal.ZERO : fee;
                           BigDecimal manufactureCost = actualMap.get(entryId + "|003");
                           manufactureCost = manufactureCost == null ? BigDecimal.ZERO : manufactureCost;
                           BigDecimal resource = actualMap.get(entryId + "|004");
                           resource = resource == null ? BigDecimal.ZERO : resource;
                           BigDecimal processCost = actualMap.get(entryId + "|005");
                           processCost = processCost == null ? BigDecimal.ZERO : processCost;
                           BigDecimal unitFee = unitActualMap.get(entryId + "|002");
                           unitFee = unitFee == null ? BigDecimal.ZERO : unitFee;
                           BigDecimal unitManufactureCost = unitActualMap.get(entryId + "|003");
                           unitManufactureCost = unitManufactureCost == null ? BigDecimal.ZERO : unitManufactureCost;
                           BigDecimal unitResource = unitActualMap.get(entryId + "|004");
                           unitResource = unitResource == null ? BigDecimal.ZERO : unitResource;
                           BigDecimal unitProcessCost = unitActualMap.get(entryId + "|005");
                           unitProcessCost = unitProcessCost == null ? BigDecimal.ZERO : unitProcessCost;
                           // The parameter order must match the placeholders of sql: unit actual,
                           // actual, unit standard, standard, material pair, fee pair, process
                           // pair, then the entry id.
                           paramList.add(new Object[]{unitActualCost, actualCost, unitStandardCost, standardCost, unitMaterialCost, materialCost, unitFee, fee, unitProcessCost,processCost,entryId});
                           paramList_a.add(new Object[]{unitManufactureCost, manufactureCost, unitResource, resource, entryId});
                       } else {
                           paramList1.add(new Object[]{unitActualCost, actualCost, unitStandardCost, standardCost, unitMaterialCost, materialCost, entryId});
		       }
                   }
                       // paramList and paramList_a grow together, so when one is non-empty the
                       // other is too. The second statement covers the columns that do not fit
                       // into sql.
                       if (!paramList.isEmpty()) {
                           DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                           DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql_a, paramList_a);
                       }
                       if (!paramList1.isEmpty()) {
                           DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql1, paramList1);
                       }

                       // 按单据id对单价累计实际成本等于累计标准成本的进行修改
                       if (!billids.isEmpty()) {
                           // Runs after the batches because it compares the factualcost and
                           // fstandardcost values just written. billids is a Set, so each header
                           // appears once in the IN list.
                           DB.execute(CommonUtils.getCalDBRouteKey(), unitStandardCost2ActualCostSql + "(" + String.join(",", billids) + ")");
                       }
		    } finally {
		    	costRecordDataSet.close();
		    }
                } finally {
				groupElementDataSet.close();
			}
            } finally {
		    	groupDataSet.close();
		    }
		} finally {
			dataSet.close();
		}

	}

	/**
	 * 成本记录单某成本科目的标准成本、实际成本、其他成本等详细分录字段值计算
	 * @param costRecDycs
	 * @param calByCostElementMap
	 * @param subElesTypeMap
	 */
	public static void calCostRecordAllCost(DynamicObject[] costRecDycs, Map<Long, Boolean> calByCostElementMap,  Map<Long,String> subElesTypeMap){
        // In-memory counterpart of the SQL roll-up, working on loaded cost-record objects and
        // their subentrycostelement rows. Every record's costaccount_id must be a key of
        // calByCostElementMap, because the value is unboxed. subElesTypeMap gives each
        // sub-element's type code. Sub-entries whose type is missing or not 001 to 005 still count
        // in the totals but go into no type bucket.
        int pricePrecision = CommonConstant.DEFAULT_PRICEPRECISION;
        for(DynamicObject costRecDyc: costRecDycs){
            long costAccountId = costRecDyc.getLong("costaccount_id");
            boolean calByCostElement = calByCostElementMap.get(costAccountId);
            for(DynamicObject entryDyc: costRecDyc.getDynamicObjectCollection("entry")){

                BigDecimal stdCost = BigDecimal.ZERO;
                BigDecimal actCost = BigDecimal.ZERO;
                BigDecimal matCost = BigDecimal.ZERO;
                BigDecimal fee = BigDecimal.ZERO;
                BigDecimal manufactureCost = BigDecimal.ZERO;
                BigDecimal resource = BigDecimal.ZERO;
                BigDecimal processCost = BigDecimal.ZERO;
                BigDecimal unitStdCostAll = BigDecimal.ZERO;
                BigDecimal unitActCostAll = BigDecimal.ZERO;
                BigDecimal unitMatCostAll = BigDecimal.ZERO;
                BigDecimal unitFeeAll = BigDecimal.ZERO;
                BigDecimal unitManufactureCostAll = BigDecimal.ZERO;
                BigDecimal unitResourceAll = BigDecimal.ZERO;
                BigDecimal unitProcessCostAll = BigDecimal.ZERO;
                BigDecimal baseQty = entryDyc.getBigDecimal("baseqty");

                // One pass sums the per-type amounts and, for every sub-entry, the four totals;
                // unit values are summed the same way as the amounts.
                for(DynamicObject subEntryDyc: entryDyc.getDynamicObjectCollection("subentrycostelement")){
                    long subEle = subEntryDyc.getLong("costsubelement_id");
                    String subType = subElesTypeMap.get(subEle);
                    BigDecimal subStdCost = subEntryDyc.getBigDecimal("sub_standardcost");
                    BigDecimal subActCost = subEntryDyc.getBigDecimal("sub_actualcost");
                    BigDecimal unitSubStdCost = subEntryDyc.getBigDecimal("sub_unitstandardcost");
                    BigDecimal unitSubActCost = subEntryDyc.getBigDecimal("sub_unitactualcost");
                    if ("001".equals(subType)){// 材料成本
                        matCost = matCost.add(subActCost);
                        unitMatCostAll = unitMatCostAll.add(unitSubActCost);
                    }else if ("002".equals(subType)){
                        fee = fee.add(subActCost);
                        unitFeeAll = unitFeeAll.add(unitSubActCost);
                    }else if ("003".equals(subType)){
                        manufactureCost = manufactureCost.add(subActCost);
                        unitManufactureCostAll = unitManufactureCostAll.add(unitSubActCost);
                    }else if ("004".equals(subType)){
                        resource = resource.add(subActCost);
                        unitResourceAll = unitResourceAll.add(unitSubActCost);
                    }else if ("005".equals(subType)){
                        processCost = processCost.add(subActCost);
                        unitProcessCostAll = unitProcessCostAll.add(unitSubActCost);
                    }
                    stdCost = stdCost.add(subStdCost);
                    actCost = actCost.add(subActCost);
                    unitStdCostAll = unitStdCostAll.add(unitSubStdCost);
                    unitActCostAll = unitActCostAll.add(unitSubActCost);

                }

                // For other accounts the four deductions are read from the entry as it stands, so
                // the material remainder below is taken against those stored values.
                if (calByCostElement){// 按成本要素核算成本，则其他成本字段值在算法中进行计算，现在只是重新赋值。
                    entryDyc.set("fee", fee);
                    entryDyc.set("manufacturecost", manufactureCost);
                    entryDyc.set("resource", resource);
                    entryDyc.set("processcost", processCost);
                    entryDyc.set("unitfee", unitFeeAll);
                    entryDyc.set("unitmanufacturecost", unitManufactureCostAll);
                    entryDyc.set("unitresource", unitResourceAll);
                    entryDyc.set("unitprocesscost", unitProcessCostAll);
                }else {
                    fee = entryDyc.getBigDecimal("fee");
                    manufactureCost = entryDyc.getBigDecimal("manufacturecost");
                    resource = entryDyc.getBigDecimal("resource");
                    processCost = entryDyc.getBigDecimal("processcost");
                }

                // Keeps the summed type-001 values so the remainder computed below can be compared
                // with them.
                BigDecimal oldMatCost = matCost;
                BigDecimal oldUnitMatCost = unitMatCostAll;
                entryDyc.set("actualcost", actCost);
                entryDyc.set("materialcost", matCost);
                entryDyc.set("standardcost", stdCost);
                entryDyc.set("unitactualcost", unitActCostAll);
                BigDecimal oldUnitMat = unitMatCostAll;
                // First pass at the unit material cost: when the type-001 sum equals the whole
                // actual cost, the summed unit actual cost is used instead of the unit type-001
                // sum.
                if(matCost.compareTo(actCost) == 0 ){
                    oldUnitMat = unitActCostAll;
                }
                entryDyc.set("unitmaterialcost",oldUnitMat);
                // Material cost is re-derived as a remainder. Example: actual 100, fee 10, process
                // 5, manufacture 0, resource 0 gives 85; with baseQty 10 the unit value is 8.5 at
                // DEFAULT_PRICEPRECISION decimals.
                matCost = actCost.subtract(fee).subtract(processCost).subtract(manufactureCost).subtract(resource);
                // When the remainder is the whole actual cost, the unit actual total is reused and
                // no division by baseqty is done.
                BigDecimal unitMat;
                if(matCost.compareTo(actCost) == 0 ){
                    unitMat = unitActCostAll;
                }else{
                    unitMat = matCost.divide(baseQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                }
                // The remainder replaces the type-001 sums only when the amount or the unit value
                // differs from them. When both match, the values written just above stay.
                if (matCost.compareTo(oldMatCost) != 0 || unitMat.compareTo(oldUnitMatCost) != 0) {
                    entryDyc.set("unitmaterialcost", unitMat);
                    entryDyc.set("materialcost", matCost);
                }
                entryDyc.set("unitstandardcost", unitStdCostAll);
                BigDecimal unitStdCost = entryDyc.getBigDecimal("unitstandardcost");
                // When actual equals standard and the unit standard cost is non-zero, the unit
                // actual cost is replaced by the unit standard cost. This is the in-memory form of
                // the rule applied by SQL in calCostRecordAllCost.
                if (actCost.compareTo(stdCost) == 0  && unitStdCost.compareTo(BigDecimal.ZERO) != 0){
                    entryDyc.set("unitactualcost", unitStdCost);
                }
            }
        }
    }
    /**
     * Sums adjustamt per entry from cal_costadjust_detail and writes the total to
     * t_cal_costadjustbillentry. Rows come from the grouping, so only entries with at least one
     * detail row are updated; the others keep their amount. No sharding hint is set here, so the
     * caller's context applies.
     */
    public static void calCostAdjustCost(Long[] entryIds){
        String sql = "update t_cal_costadjustbillentry set fadjustamt = ? where fentryid = ?";
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costadjust_detail", "entryid,adjustamt",
        	new QFilter("entryid","in",entryIds).toArray(), null);
        try {
        DataSet groupDataSet =	dataSet.groupBy(new String[] { "entryid" }).sum("adjustamt").finish();

        try {

		       List<Object[]> paramList = new ArrayList<>();
            for(Row row:groupDataSet){
		       	long entryId = row.getLong("entryid");
		       	BigDecimal adjustAmt = row.getBigDecimal("adjustamt");

		       	paramList.add(new Object[]{adjustAmt, entryId});
		       }
		       DB.executeBatch(CommonUtils.getCalDBRouteKey(),sql, paramList);
		    } finally {
		    	groupDataSet.close();
		    }
		} finally {
			dataSet.close();
		}

    }

    /**
     * 按成本类型和物料获取成本要素，未配置的取物料默认成本要素
     * @param costTypeIds
     * @param materialIds
     * @return
     */
    public static Map<String,Long[]> getCostElementsByMaterial(Long[] costTypeIds, Long[] materialIds){
        // An empty or null cost-type list becomes {0}, so the loops still run and every material
        // gets a "0|materialId" key.
        if (costTypeIds == null || costTypeIds.length == 0){
            costTypeIds = new Long[]{0L};
        }
        Map<String,Long[]> map = new HashMap<>();
        // Every cost type and material pair starts with the default material pair. Query results
        // below override it, so materials with no configuration keep the default.
        Long[] elements = getDefaultMaterialElements();
        for(long materialId:materialIds){
            for (long costTypeId : costTypeIds) {
                map.put(costTypeId + "|" + materialId, elements);
            }
        }
        QFilter q = new QFilter("costtype","in",costTypeIds);
        q.and("material","in",materialIds);

        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
                "cad_subelement_material",
                "id,subelement,costtype,material", q.toArray(), null);
        // The detail query has no filter and is inner-joined, so a configuration row whose
        // sub-element has no detail row adds nothing and the default stays.
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
                "cad_elementdetail",
                "id,element,subelement", null, null);
        DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("subelement", "subelement").select(new String[] { "costtype","subelement","material" },
        new String[] { "element"}).finish();

        for(Row row:joinDataSet){
            long costTypeId = row.getLong("costtype");
            long materialId = row.getLong("material");
            long costElement = row.getLong("element");
            long costSubElement = row.getLong("subelement");

            // A zero id on either side is replaced by the matching position of the default pair:
            // index 1 for the element, index 0 for the sub-element.
            if(costElement == 0){
                costElement = elements[1];
            }
            if (costSubElement == 0){
                costSubElement = elements[0];
            }
            // When several rows share a cost type and material, the last row read wins.
            map.put(costTypeId+"|"+materialId, new Long[]{costSubElement,costElement});
        }
        joinDataSet.close();
        detailDataSet.close();
        dataSet.close();
        return map;
    }


    /**
     * Org-aware lookup that asks the remote SubElementAndMatService for each material's pair at
     * the current time. Keys and defaults are prefilled as in the query-based overload. The
     * service result applies to every cost type, because the call takes only the org and
     * materials.
     */
    public static Map<String,Long[]> getCostElementsByMaterial(long calOrgId, Long[] costTypeIds, Long[] materialIds){
        if (costTypeIds == null || costTypeIds.length == 0) {
            costTypeIds = new Long[] {0L};
        }
        Map<String,Long[]> map = new HashMap<>(CommonConstant.INIT_SIZE);
        Long[] elements = getDefaultMaterialElements();
        for (long materialId : materialIds) {
            for (long costTypeId : costTypeIds) {
                map.put(costTypeId + "|" + materialId, elements);
            }
        }

        // The service value is read as [element, sub-element] and stored swapped as [sub-element,
        // element] to match the rest of the map. Example: material 55 returned as [7, 70] is
        // stored as [70, 7].
        Map<Long, Long[]> matEleMap = (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc", "cad",
            "SubElementAndMatService", "getSubElementByOrg", new Object[] {calOrgId,
            new HashSet<>(Arrays.asList(materialIds)), TimeServiceHelper.now(), true});
        for (Long costTypeId : costTypeIds) {

            for (Map.Entry<Long, Long[]> e : matEleMap.entrySet()){
                Long materialId = e.getKey();
                Long costElement = e.getValue()[0];
                Long costSubElement = e.getValue()[1];

                map.put(costTypeId + "|" + materialId, new Long[] {costSubElement, costElement});
            }
        }
        // The "0|materialId" keys are written even when 0 was not among the cost types, so callers
        // can always look up with cost type 0.
        for (Map.Entry<Long, Long[]> e : matEleMap.entrySet()){
            Long materialId = e.getKey();
            Long costElement = e.getValue()[0];
            Long costSubElement = e.getValue()[1];
            map.put("0" + "|" + materialId, new Long[] {costSubElement, costElement});
        }
        return map;
    }

    /**
     * Single-key form of the query-based lookup. It returns the default pair when no joined row
     * exists, and the last row's pair when several exist.
     */
    public static Long[] getOneCostEleByMaterial(long costTypeId, long materialId){
        Long[] elements = getDefaultMaterialElements();
        QFilter q = new QFilter("costtype","=",costTypeId);
        q.and("material","=",materialId);

        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
            "cad_subelement_material",
            "id,subelement", q.toArray(), null);
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
            "cad_elementdetail",
            "id,element,subelement", null, null);
        DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("subelement", "subelement").select(new String[] {
            "subelement" },
            new String[] { "element"}).finish();
        for(Row row : joinDataSet){
            long costElement = row.getLong("element");
            long costSubElement = row.getLong("subelement");

            if(costElement == 0){
                costElement = elements[1];
            }
            if (costSubElement == 0){
                costSubElement = elements[0];
            }
            elements = new Long[] {costSubElement,costElement};
        }
        joinDataSet.close();
        detailDataSet.close();
        dataSet.close();
        return elements;
    }

    /**
     * Single-material form of the remote lookup. It returns [sub-element, element] taken from the
     * service's [element, sub-element], or the default pair when the service returns no entry.
     */
    public static Long[] getOneCostEleByMaterial(long calOrgId, long costTypeId, long materialId) {
        Long[] elements = getDefaultMaterialElements();
        Set<Long> materialids = new HashSet<>(1);
        materialids.add(materialId);
        Map<Long, Long[]> matEleMap = (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc", "cad",
            "SubElementAndMatService", "getSubElementByOrg", new Object[] {calOrgId, materialids, TimeServiceHelper.now(), true});
        for (Map.Entry<Long, Long[]> e : matEleMap.entrySet()) {
            Long costElement = e.getValue()[0];
            Long costSubElement = e.getValue()[1];
            elements = new Long[] {costSubElement, costElement};
        }
        return elements;
    }

    /**
     * Reads the columns costtype, material and calorg from the given rows, then makes one service
     * call. The org is the last row's calorg, so all rows should share one org. Unlike the other
     * overloads there is no default prefill: materials the service does not return get no key.
     */
    public static Map<String, Long[]> getCostElementsByMaterial(DataSet costTypeMaterialSet) {

        Map<String, Long[]> map = new HashMap<>(CommonConstant.INIT_SIZE);
        Set<Long> costTypeSet = new HashSet<>(16);
        Set<Long> materialIdSet = new HashSet<>(16);
        long calOrgId = 0L;
        for (Row row : costTypeMaterialSet) {
            costTypeSet.add(row.getLong("costtype"));
            materialIdSet.add(row.getLong("material"));
            calOrgId = row.getLong("calorg");
        }
        Map<Long, Long[]> matEleMap = (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc", "cad",
            "SubElementAndMatService", "getSubElementByOrg",
            new Object[] {calOrgId, materialIdSet, TimeServiceHelper.now(), true});

        for (Long costTypeId : costTypeSet) {

            for (Map.Entry<Long, Long[]> e : matEleMap.entrySet()){
                Long materialId = e.getKey();
                Long costElement = e.getValue()[0];
                Long costSubElement = e.getValue()[1];

                map.put(costTypeId + "|" + materialId, new Long[] {costSubElement, costElement});
            }
        }
        for (Map.Entry<Long, Long[]> e : matEleMap.entrySet()){
            Long materialId = e.getKey();
            Long costElement = e.getValue()[0];
            Long costSubElement = e.getValue()[1];
            map.put("0" + "|" + materialId, new Long[] {costSubElement, costElement});
        }
        return map;
    }

    /**
     * Returns index 0 of the default pair, the default material sub-element id.
     */
    public static Long getDefalutMaterialId(){
        return getDefaultMaterialElements()[0];
    }

    /** 清空成本记录单分录的成本要素子分录后重新生成 */
    public static void addCostRecElements(DynamicObject[] infos){
        // With differentiated sub-elements enabled, entries get only the default material
        // sub-element from the other path and the method returns early.
        if (DiffSubelementsHelper.isEnableDiffSubParam()) {
            completeDefMatSubEleAfterClear(infos);
            return;
        }
        Set<Long> costAccountIds = new HashSet<>(16);
        Map<Long, Long> accountCostTypeMap = new HashMap<>(CommonConstant.INIT_SIZE);
        String entryName = "entry";
        for (DynamicObject info : infos){
            costAccountIds.add(info.getLong("costaccount_id"));
        }
        // 获取成本科目 对应的成本类型
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_bd_costaccount", "id,costtype",
        	new QFilter("id","in",costAccountIds).toArray(), null);
        try {
        for(Row row:dataSet){
        	accountCostTypeMap.put(row.getLong("id"), row.getLong("costtype"));
	        }
	    } finally {
	    	dataSet.close();
	    }
        // Resolves per-entry pair lists. cacheMaterialCostElements keys them by entry id, so the
        // entries must carry distinct ids.
        Map<String, Long[]> materialCostElementMap = getMaterialCostElement(infos);
        Map<Long, List<Long[]>> entryCostSubElementMap = cacheMaterialCostElements(infos, materialCostElementMap, accountCostTypeMap);

        for (DynamicObject info : infos){
            DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);
            for (DynamicObject entry : entrys) {
                // Existing sub-entries are cleared first, so calling this again regenerates the
                // rows instead of appending duplicates.
                entry.getDynamicObjectCollection("subentrycostelement").clear();
                long localCurrencyId = info.getLong("localcurrency_id");
                long materialId = entry.getLong("material_id");
                long baseUnitId = entry.getLong("baseunit_id");
                BigDecimal baseQty = entry.getBigDecimal("baseqty");
                long entryId = entry.getLong("id");
                // For accounts that calculate by cost element this is the shared list of every
                // synced pair; otherwise a one-item list holding the default material pair.
                List<Long[]> costElementSet = entryCostSubElementMap.get(entryId);
                // Sequence numbers restart at 1 for each entry.
                int seq = 1;
                for (Long[] costElements : costElementSet) {
                    long costSubElement = costElements[0];
                    long costElement = costElements[1];

                DynamicObject detail = entry.getDynamicObjectCollection("subentrycostelement").addNew();

		        detail.set("sub_material_id", materialId);
                    detail.set("sub_baseunit_id", baseUnitId);
		        detail.set("sub_currency_id", localCurrencyId);
		        detail.set("sub_baseqty", baseQty);
                detail.set("costsubelement_id", costSubElement);
                detail.set("costelement_id", costElement);
                    detail.set("seq", seq);
                    seq++;

                }
            }
    	}
	}

    /**
     * 清空成本记录单分录的成本要素后，补充默认的物料成本要素(开启差异化成本要素后使用)
     *
     * @param infos
     */
    private static void completeDefMatSubEleAfterClear(DynamicObject[] infos) {
        // Each entry becomes an [entryId, defaultSubElementId] pair. The indexes 0 and 1 passed
        // below tell buildEntryIdSubEleIdsMap which column is the entry and which is the
        // sub-element.
        List<Object[]> actualParamList = new ArrayList<>(16);
        Long defaultMatSubEleId = getDefaultMatSubElementId();
        for (DynamicObject info : infos) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                entry.getDynamicObjectCollection("subentrycostelement").clear();
                actualParamList.add(new Object[] {entry.getLong("id"), defaultMatSubEleId});
            }
        }
        Map<Long, Set<Long>> entryIdSubEleIdsMap = DiffSubelementsHelper.buildEntryIdSubEleIdsMap(actualParamList,
            0, 1, null);
        DiffSubelementsHelper.completeCostRecordSubentryDyc(Arrays.asList(infos), entryIdSubEleIdsMap);
    }

    /**
     * Deprecated wrapper that always sets the sharding hint on the header table.
     */
    @SdkDeprecated
    public static void insertCostElements(DynamicObject[] infos) {
        insertCostElements(infos, Boolean.TRUE);
    }

    /**
     * Creates stand-alone detail entities, one per entry and pair, and saves them.
     * cal_costadjust_detail is used for adjustment bills and cal_costrecord_detail for cost
     * records; other entity names produce nothing. The first object's entity name chooses the
     * entry collection, table and branch, so all objects must be of one entity type. With
     * isReShardingHint false the caller's sharding context applies.
     */
    @SdkDeprecated
    public static void insertCostElements(DynamicObject[] infos, Boolean isReShardingHint) {
        Set<Long> costAccountIds = new HashSet<>(16);
        Map<Long, Long> accountCostTypeMap = new HashMap<>();
        String entityName = infos[0].getDataEntityType().getName();
        String entryName = "entry";
        String tableName = "t_cal_calcostrecord";
        if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)){
            entryName = "entryentity";
            tableName = "t_cal_costadjustbill";
        }
        for (DynamicObject info : infos){
            costAccountIds.add(info.getLong("costaccount_id"));
        }
        // 获取成本科目 对应的成本类型
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_bd_costaccount", "id,costtype",
        	new QFilter("id","in",costAccountIds).toArray(), null);
        try {
        for(Row row:dataSet){
        	accountCostTypeMap.put(row.getLong("id"), row.getLong("costtype"));
	        }
	    } finally {
	    	dataSet.close();
	    }
        Map<String, Long[]> materialCostElementMap = getMaterialCostElement(infos);
        Set<Object> detailSet = null;
        List<Set<Object>> detailList = new ArrayList<>(16);
        long index = 0;
        Map<Long, List<Long[]>> entryCostSubElementMap = cacheMaterialCostElements(infos, materialCostElementMap, accountCostTypeMap);
        Set<Long> infoIds = new HashSet<>(16);
        for (DynamicObject info : infos){
            DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);
            infoIds.add(info.getLong("id"));
            for (DynamicObject entry : entrys) {
                if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)){
                    long localCurrencyId = info.getLong("currency_id");
                    long materialId = entry.getLong("material_id");
                    long entryId = entry.getLong("id");
                    List<Long[]> costElementSet = entryCostSubElementMap.get(entryId);
                    int seq = 1;
                    for (Long[] costElements : costElementSet) {
                        long costSubElement = costElements[0];
                        long costElement = costElements[1];

                        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_detail");
		    			detail.set("entryid", entryId);
                        detail.set("material", materialId);
		    			detail.set("currency", localCurrencyId);
                        detail.set("costsubelement", costSubElement);
                        detail.set("costelement", costElement);
                        detail.set("seqnum", seq);
                        // index counts details across all bills, so a new set starts at 0, 100000,
                        // 200000 and so on. Example: 250000 details give three sets of 100000,
                        // 100000 and 50000, each saved separately.
                        if (index % BATCH_SIZE == 0) {
                            detailSet = new HashSet<>();
                            detailList.add(detailSet);
                        }
                        if (detailSet != null) {
                            detailSet.add(detail);
                        }
                        index += 1;
                        seq++;
                    }
                }else if ("cal_costrecord".equals(entityName)){
                    long localCurrencyId = info.getLong("localcurrency_id");
                    long materialId = entry.getLong("material_id");
                    long baseUnitId = entry.getLong("baseunit_id");
                    BigDecimal baseQty = entry.getBigDecimal("baseqty");
                    long entryId = entry.getLong("id");

                    List<Long[]> costElementSet = entryCostSubElementMap.get(entryId);
                    int seq = 1;
                    for (Long[] costElements : costElementSet) {
                        long costSubElement = costElements[0];
                        long costElement = costElements[1];

                        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_detail");
		    			detail.set("entryid", entryId);
                        detail.set("material", materialId);
                        detail.set("baseunit", baseUnitId);
		    			detail.set("currency", localCurrencyId);
		    			detail.set("baseqty", baseQty);
                        detail.set("costsubelement", costSubElement);
                        detail.set("costelement", costElement);
                        detail.set("seqnum",seq);
                        if (index %  BATCH_SIZE == 0) {
                            detailSet = new HashSet<>();
                            detailList.add(detailSet);
                        }
                        if (detailSet != null) {
                            detailSet.add(detail);
                        }
                        index += 1;
                        seq++;
                    }
                }
            }
        }
        // The hint limits t_cal_calcostrecord or t_cal_costadjustbill to the headers of all given
        // objects while the saves run.
        if (isReShardingHint){
            try(ShardingHintContext ctx = ShardingHintContext.create(tableName,
                    new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, infoIds)})){
                ctx.set();
                for(int arrayIndex = 0; arrayIndex < detailList.size(); ++arrayIndex) {
                    SaveServiceHelper.save(detailList.get(arrayIndex).toArray(new DynamicObject[0]));
                }
            }
        }else {
            for(int arrayIndex = 0; arrayIndex < detailList.size(); ++arrayIndex) {
                SaveServiceHelper.save(detailList.get(arrayIndex).toArray(new DynamicObject[0]));
            }
        }
    }
    /**
     * Reloads the given cal_initbill bills with their sub-entry fields and selected entry fields.
     * It fills the first sub-entry of each qualifying entry with the default material pair and the
     * entry's quantities and amounts, then saves every loaded bill. Bills whose account calculates
     * by cost element or has standard cost enabled are left untouched, as are entries of the
     * standard-cost account type.
     */
    public static void insertCostElements4Initcal(DynamicObject[] infos){
        String entryName = "entryentity";
        String subEntryName = "subentryentity";
        Set<Long> billIds = new HashSet<>(infos.length);
        Map<Long,Boolean> calByEleMap = new HashMap<>(CommonConstant.INIT_SIZE);
        for (DynamicObject info : infos){
            billIds.add(info.getLong("id"));
            long costAccId = info.getLong("costaccount_id");
            boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccId);
            calByEleMap.put(costAccId,calByCostElement);
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        EntityType entityType = allEntities.get(subEntryName);
        Map<String, IDataEntityProperty> fields = entityType.getFields();
        StringBuilder subEntryFieldStr = new StringBuilder();
        // Builds "subentryentity.x," for every sub-entry field. The entry fields appended next
        // carry no trailing comma, so the joined list stays well formed.
        for (String field : fields.keySet()) {
            subEntryFieldStr.append(subEntryName).append('.').append(field).append(',');
        }
        Long[] materialDefaultElements = getDefaultMaterialElements();
        DynamicObject[] initCalBills = BusinessDataServiceHelper.load("cal_initbill",
                subEntryFieldStr.append(getEntryFields(entryName)).append(",accounttype,costaccount").toString(),
                new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject info : initCalBills){
            DynamicObject costAcc = info.getDynamicObject("costaccount");
            // calByEleMap is keyed by the accounts of the objects passed in, which are the same
            // bills reloaded here, so the lookup finds each account.
            if(calByEleMap.get(costAcc.getLong("id")) || costAcc.getBoolean("enablestandardcost")){
                continue;
            }
            DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);
            for (DynamicObject entry : entrys) {
                // 标准成本科目的分录跳过
                if(AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString("accounttype"))){
                    continue;
                }
                DynamicObjectCollection subEntryEntityColl = entry.getDynamicObjectCollection(subEntryName);
                DynamicObject subEntryEntity;
                // The first existing sub-entry is reused, so running again overwrites rather than
                // adds. Any sub-entries after the first are left as they are.
                if(subEntryEntityColl.size()==0) {
                    subEntryEntity = subEntryEntityColl.addNew();
                }else{
                    subEntryEntity = subEntryEntityColl.get(0);
                }
                subEntryEntity.set("costsubelement", materialDefaultElements[0]);
                subEntryEntity.set("costelement",materialDefaultElements[1]);
                subEntryEntity.set("sub_material",entry.getLong("material.id"));
                subEntryEntity.set("sub_baseunit",entry.getLong("baseunit.id"));
                // Null entry values become zero before they are copied to the sub-entry.
                subEntryEntity.set("sub_baseqty",dealBigDecimal(entry.getBigDecimal("baseqty")));
                subEntryEntity.set("sub_price",dealBigDecimal(entry.getBigDecimal("price")));
                subEntryEntity.set("sub_amount",dealBigDecimal(entry.getBigDecimal("amount")));
                subEntryEntity.set("sub_costdiff",dealBigDecimal(entry.getBigDecimal("costdiff")));
                subEntryEntity.set("sub_yearinqty",dealBigDecimal(entry.getBigDecimal("yearinqty")));
                subEntryEntity.set("sub_yearincost",dealBigDecimal(entry.getBigDecimal("yearincost")));
                subEntryEntity.set("sub_yearincostdiff",dealBigDecimal(entry.getBigDecimal("yearincostdiff")));
                subEntryEntity.set("sub_yearissueqty",dealBigDecimal(entry.getBigDecimal("yearissueqty")));
                subEntryEntity.set("sub_yearissuecost",dealBigDecimal(entry.getBigDecimal("yearissuecost")));
                subEntryEntity.set("sub_yearissuecostdiff",dealBigDecimal(entry.getBigDecimal("yearissuecostdiff")));
            }
        }
        // All reloaded bills are saved, including those skipped above.
        SaveServiceHelper.save(initCalBills);
    }
    /**
     * Prefixes each entry field with the collection name and drops the final comma. Example:
     * "entryentity" gives "entryentity.material,...,entryentity.yearissuecostdiff".
     */
    private static String getEntryFields(String entryName){
        String selectEntryFields = "material,baseunit,baseqty,price,amount,costdiff,yearinqty,yearincost,yearincostdiff,yearissueqty,yearissuecost,yearissuecostdiff";
        StringBuilder sb=new StringBuilder();
        for(String field : selectEntryFields.split(",")){
            sb.append(entryName).append('.').append(field).append(',');
        }
        String entryFieldsStr=sb.toString();
        return entryFieldsStr.substring(0,entryFieldsStr.length()-1);
    }
    /**
     * Maps null to zero and returns any other value unchanged.
     */
    private static BigDecimal dealBigDecimal(BigDecimal value){
        return (value==null)? BigDecimal.ZERO:value;
    }
    /**
     * Builds each entry's list of [sub-element, element] pairs from its cost account's setting.
     * Accounts that calculate by cost element get every synced sub-element that has a detail row;
     * other accounts get the default material pair. All entries of cost-element accounts share one
     * list instance, so changing it through one entry changes it for all.
     */
    public static Map<Long, List<Long[]>> cacheMaterialCostElements(DynamicObject[] infos, Map<String, Long[]> materialCostElementMap, Map<Long, Long> accountCostTypeMap){

        Map<Long, List<Long[]>> entryCostSubElementMap = new HashMap<>();
        List<Long[]> costAllSubElements = new ArrayList<>();
        Long[] materialDefaultElements = getDefaultMaterialElements();
        String entityName = infos[0].getDataEntityType().getName();
        String entryName = "entry";
        if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)
         || "cal_initbill".equals(entityName) || "cal_stdcostdiffbill".equals(entityName)){
            entryName = "entryentity";
        }
        // Duplicates are removed by "sub|element" text, so a sub-element listed under two elements
        // yields two pairs, but a repeated identical pair yields one.
        Set<String> dupSet = new HashSet<>();
        QFilter q  = new QFilter("syncflag","=","1");
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement","id",
                 q.toArray(), null);
        try {
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail", "id,element,subelement",
        					 null, null);
        try {

        // The join keeps only synced sub-elements that have a detail row, renaming the left id to
        // subelement.
        DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement").select(new String[] { "id as subelement" },
        new String[] { "element" }).finish();

		       try {
                   for (Row row : joinDataSet) {
                       if (dupSet.contains(row.getLong("subelement") + "|" + row.getLong("element"))){
                           continue;
                       }
                       costAllSubElements.add(new Long[]{row.getLong("subelement"), row.getLong("element")});
                       dupSet.add(row.getLong("subelement") + "|" + row.getLong("element"));
                   }
		    } finally {
		    	joinDataSet.close();
		    }
		} finally {
			detailDataSet.close();
		}
        } finally {
			dataSet.close();
		}

        Long costAccountId;
        boolean calByCostElement;

        Map<Long,Boolean> paramMap = new HashMap<>();
        // paramMap remembers each account's setting, so ParamsHelper is asked once per distinct
        // account.
        for (DynamicObject info: infos) {
        	costAccountId = info.getLong("costaccount_id");
        	calByCostElement = false;
        	if (paramMap.get(costAccountId) != null){
        		calByCostElement = paramMap.get(costAccountId);
        	}else {
        		calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);
        		paramMap.put(costAccountId, calByCostElement);
        	}
        	DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);
        	for (DynamicObject entry : entrys) {
                if (calByCostElement) {
                    entryCostSubElementMap.put(entry.getLong("id"), costAllSubElements);
                } else {
                    List<Long[]> costSubElements = new ArrayList<>();
                    costSubElements.add(materialDefaultElements);
                    entryCostSubElementMap.put(entry.getLong("id"), costSubElements);
        		}
        	}
        }
        return entryCostSubElementMap;
    }

    /**
     * 获取已停用的成本要素
     *
     * @return disableSubElementSet
     */
    public static Set<Long> getDisableSubElement() {
        // Collects the ids of synced sub-elements whose enable flag is false.
        Set<Long> disableSubElementSet = new HashSet<>(16);

        QFilter q = new QFilter("syncflag", "=", "1");
        q.and("enable", "=", Boolean.FALSE);
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement", "id",
                q.toArray(), null);

        for (Row row : dataSet) {
            disableSubElementSet.add(row.getLong("id"));
        }
        dataSet.close();
        return disableSubElementSet;
    }

    /**
     * 获取已启用的成本要素
     *
     * @return subElementSet
     */
    public static Set<Long> getEnableSubElement() {
        // Collects the ids of synced sub-elements whose enable flag is true.
        Set<Long> subElementSet = new HashSet<>(16);

        QFilter q = new QFilter("syncflag", "=", "1");
        q.and("enable", "=", Boolean.TRUE);
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement", "id",
                q.toArray(), null);

        for (Row row : dataSet) {
            subElementSet.add(row.getLong("id"));
        }
        dataSet.close();
        return subElementSet;
    }

    /**
     * Same pair list as cacheMaterialCostElements, but sorted by element number. Deduplication
     * keeps the first occurrence, so pairs come out grouped by element.
     */
    public static List<Long[]> getAllCostEle4InitBill(){
        List<Long[]> costAllSubElements = new ArrayList<>();
        Set<String> dupSet = new HashSet<>();
        QFilter q  = new QFilter("syncflag","=","1");
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement","id",
                 q.toArray(), null);
        try {
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail", "id,element,element.number as elementNumber,subelement",
        					 null, null);
        try {

            DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement").select(new String[] { "id as subelement" },
                    new String[] { "element","elementNumber" }).finish();

		       try {
                   DataSet orderDataSet = joinDataSet.orderBy(new String[]{"elementNumber"});
                   for (Row row : orderDataSet) {
                       if (dupSet.contains(row.getLong("subelement") + "|" + row.getLong("element"))){
                           continue;
                       }
                       costAllSubElements.add(new Long[]{row.getLong("subelement"), row.getLong("element")});
                       dupSet.add(row.getLong("subelement") + "|" + row.getLong("element"));
                   }
                   orderDataSet.close();
		    } finally {
		    	joinDataSet.close();
		    }
		} finally {
			detailDataSet.close();
		}
        } finally {
			dataSet.close();
		}
	
        return costAllSubElements;
    }
    /**
     * Returns "element|subelement" strings, the reverse of the order used elsewhere, for every
     * synced sub-element with a detail row.
     */
    public static Set<String> getAllCostEleStr(){
        Set<String> eleStrSet = new HashSet<>(8);
        QFilter q  = new QFilter("syncflag","=","1");
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement","id",
                 q.toArray(), null);
        try {
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail", "id,element,subelement",
        					 null, null);
        try {

        DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement").select(new String[] { "id as subelement" },
        new String[] { "element" }).finish();

		       try {
		       	for(Row row : joinDataSet){

                eleStrSet.add(row.getLong("element")+"|"+row.getLong("subelement"));
		       }
		    } finally {
		    	joinDataSet.close();
		    }
		} finally {
			detailDataSet.close();
		}
        } finally {
			dataSet.close();
		}

        return eleStrSet;
    }
    /**
     * Collects materials and organisations from the bills, maps the organisations to cost types
     * through ParamsHelper, and resolves pairs with the org-aware lookup. Cost records add their
     * header storage org, while adjustment, initial and difference bills add each entry's storage
     * org. The service call uses only the last bill's calorg, so the bills should share one
     * accounting org.
     */
    public static Map<String,Long[]> getMaterialCostElement(DynamicObject[] infos){
        Set<Long> materialIds = new HashSet<>();
        Set<Long> costTypes = new HashSet<>();
        Set<Long> orgIds = new HashSet<>(16);
        Map<String, Long[]> materialCostElementMap = new HashMap<>();
        String  entityName = infos[0].getDataEntityType().getName();
        String entryName = "entry";
        if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)
        || "cal_initbill".equals(entityName) || "cal_stdcostdiffbill".equals(entityName)){
            entryName = "entryentity";
        }
        long calOrgId = 0L;
        for (DynamicObject info : infos){
            calOrgId = info.getLong("calorg_id");
            orgIds.add(info.getLong("calorg_id"));
            if ("cal_costrecord".equals(entityName) || "cal_costrecord_subentity".equals(entityName)){
                orgIds.add(info.getLong("storageorgunit_id"));
            }

            DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);
            for (DynamicObject entry : entrys) {
                long materialId = entry.getLong("material_id");
                materialIds.add(materialId);
                // Adjustment, initial and difference bills keep the storage org on the entry
                // rather than the header, so it is read per entry.
                if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)
                        || "cal_initbill".equals(entityName) || "cal_stdcostdiffbill".equals(entityName)){
                    orgIds.add(entry.getLong("storageorgunit.id"));
                }
            }
        }
        Map<String, Set<DynamicObject>> costTypeOrgs = ParamsHelper.getCostTypeByOrg(orgIds);
        for (Map.Entry<String, Set<DynamicObject>> costTypeOrgSet : costTypeOrgs.entrySet()) {
            for (DynamicObject costTypeOrg : costTypeOrgSet.getValue()) {
                costTypes.add(costTypeOrg.getLong("costtype.id"));
            }
        }
        // The org-aware lookup prefills defaults for every cost type and material and adds
        // "0|material" keys, so every material is present in the result.
        materialCostElementMap.putAll(getCostElementsByMaterial(calOrgId, costTypes.toArray(new Long[0]), materialIds.toArray(new Long[0])));
        return materialCostElementMap;
    }
    
    /**
     * Maps "costTypeId|expenseItemId" to a [sub-element, element] pair. Every combination starts
     * with the default fee sub-element and its element; cad_subelemententry rows then override it.
     * A detail row must exist for the default sub-element, otherwise queryOne yields no object to
     * read from. "0|item" keys are written only for items that have at least one configured row,
     * and they always hold the default pair.
     */
    public static Map<String,Long[]> buildExitemElement(Set<Long> exitemSet,Set<Long> costTypeSet){
        Map<String,Long[]> exitemElementMap = new HashMap<>();
        Set<Long> elementSet = new HashSet<>();
        long defaultId = getDefaultElement();
        DynamicObject elementInfo = QueryServiceHelper.queryOne("cad_elementdetail",
                "element.id,subelement.id", new QFilter("subelement","=",defaultId).toArray());
        long defaultElementId = elementInfo.getLong("element.id");
        Map<Long,Long> exitemDetailMap = new HashMap<>();
        exitemDetailMap.put(defaultId,defaultElementId);
        Long[] defaultElements = {defaultId,defaultElementId};
        for(long expenseItemId : exitemSet) {
            for (long costTypeId : costTypeSet) {
                exitemElementMap.put(costTypeId + "|" + expenseItemId, defaultElements);
            }
        }
        try {
        DynamicObjectCollection exitemElementList = QueryServiceHelper.query("cad_subelemententry",
        		"costtype.id,subelement.id,expenseitem.id", new QFilter("expenseitem","in",exitemSet).
        		and("costtype","in",costTypeSet).toArray());
        for(DynamicObject exitemElement : exitemElementList) {
            elementSet.add(exitemElement.getLong("subelement.id"));
        }
        // The default sub-element is added so its element is reloaded into exitemDetailMap along
        // with the configured ones.
        elementSet.add(defaultId);
        DynamicObjectCollection exitemDetailList = QueryServiceHelper.query("cad_elementdetail",
        		"element.id,subelement.id", new QFilter("subelement","in",elementSet).toArray());
        for(DynamicObject exitemDetail : exitemDetailList) {
        	exitemDetailMap.put(exitemDetail.getLong("subelement.id"),exitemDetail.getLong("element.id"));
        }
        for(DynamicObject exitemElement : exitemElementList) {
            long subelementId = exitemElement.getLong("subelement.id");
            long costTypeId = exitemElement.getLong("costtype.id");
            long expenseItemId = exitemElement.getLong("expenseitem.id");
            // A configured row with no sub-element falls back to the default; a configured
            // sub-element without a detail row gets null as its element.
            if (subelementId == 0){
                subelementId = defaultId;
            }
            exitemElementMap.put(costTypeId + "|" + expenseItemId, new Long[]{subelementId,exitemDetailMap.get(subelementId)});
            exitemElementMap.put("0" + "|" + expenseItemId, new Long[]{defaultId,exitemDetailMap.get(defaultId)});
        }
        } catch(Exception e) {
        	log.error(e);
        	throw e;
        }
        return exitemElementMap;
    }
	
	/**
	 * Picks a synced type-002 sub-element flagged as default; with no match it falls back to
	 * DEFAULT_MATERIAL_FEE_SUBCOSTELEMENT. No order is given, so if several are flagged, the first
	 * row returned wins.
	 */
	public static Long getDefaultElement() {
		long defaultId = 0L;
		DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement", "id",
				new QFilter("type", "=", "002").and("defaultvalue", "=", '1')
						.and("syncflag", "=", "1").toArray());
		if (subElements.isEmpty()) {
			defaultId = CommonConstant.DEFAULT_MATERIAL_FEE_SUBCOSTELEMENT;
		} else {
			defaultId = subElements.get(0).getLong("id");
		}
		return defaultId;
	}

   /**
    * Returns a new [sub-element, element] array on each call, so callers may change it without
    * affecting others.
    */
   public static Long[] getDefaultMaterialElements(){

        return new Long[]{CommonConstant.DEFAULT_MATERIAL_SUBCOSTELEMENT,CommonConstant.DEFAULT_MATERIAL_COSTELEMENT};
    }

    /**
     * Outsourced-process pair in the same [sub-element, element] order, also a new array on each
     * call.
     */
    public static Long[] getOutSourceProcessElements(){

        return new Long[]{CommonConstant.OUTSOURCEPROCESS_SUBCOSTELEMENT,CommonConstant.OUTSOURCEPROCESS_COSTELEMENT};
    }

    /**
     * Loads the detail row for one sub-element and returns its element id. A detail row must
     * exist, because the result is dereferenced directly.
     */
    public static Long getCostElementBySub(Long costSubElementId){
        return  BusinessDataServiceHelper.loadSingle("cad_elementdetail","element",
                new QFilter("subelement","=",costSubElementId).toArray()).getDynamicObject("element").getLong("ID");

    }

    /**
     * Maps each sub-element id to its element id; if a sub-element has several detail rows, the
     * last read wins. For a null or empty set, the id filter slot is set to null instead of an
     * empty IN clause.
     */
    public static Map<Long,Long> getCostElementBySub(Set<Long> costSubElementIds){
        Map<Long,Long> subEleEleMap = new HashMap<>(CommonConstant.INIT_SIZE);
        QFilter subEleIdsF = new QFilter("subelement", "in", costSubElementIds);
        subEleIdsF = (costSubElementIds != null && !costSubElementIds.isEmpty()) ? subEleIdsF :null;
        DataSet subEleDs = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail",
                "element,subelement", new QFilter[]{subEleIdsF}, null);
        for (Row row : subEleDs) {
            subEleEleMap.put(row.getLong("subelement"),row.getLong("element"));
        }
        subEleDs.close();
        return subEleEleMap;
    }

    /**
     * For each entry of the standard-cost difference bills, serialises all detail params to JSON
     * through JSONDataHelper and sums thirteen diff fields. Only params whose element and
     * sub-element ids are both non-zero count in the sums. The JSON, the thirteen sums and their
     * total are written to t_cal_stdcostdiffentry under a sharding hint on t_cal_stdcostdiff.
     * Entries without params get null JSON and zeros.
     */
    public static void insertDiffbillCostElements(DynamicObject[] infos,Map<Long, Set<CostAdjustDetailParams>> costEntryIdDetailParamMap){

        String entryName = "entryentity";
        Set<Long> infoIds = new HashSet<>(16);
        List<Object[]> paramList = new ArrayList<>();
        for (DynamicObject info : infos){
            DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);
            infoIds.add(info.getLong("id"));
            for (DynamicObject entry : entrys) {
                long entryId = entry.getLong("id");

                Set<CostAdjustDetailParams> costAdjustDetailParams = costEntryIdDetailParamMap.get(entryId);

                // 各差异项的调整金额
                BigDecimal diff_g  = BigDecimal.ZERO;
                BigDecimal diff_h = BigDecimal.ZERO;
                BigDecimal diff_k = BigDecimal.ZERO;
                BigDecimal diff_p = BigDecimal.ZERO;
                BigDecimal diff_q = BigDecimal.ZERO;
                BigDecimal diff_r = BigDecimal.ZERO;
                BigDecimal diff_m = BigDecimal.ZERO;

                BigDecimal diff_s = BigDecimal.ZERO;
                BigDecimal diff_t = BigDecimal.ZERO;
                BigDecimal diff_c = BigDecimal.ZERO;

                BigDecimal diff_x = BigDecimal.ZERO;
                BigDecimal diff_w = BigDecimal.ZERO;
                BigDecimal diff_y = BigDecimal.ZERO;
                String oldValueStr = null;
                int seq = 1;
                if(costAdjustDetailParams != null && !costAdjustDetailParams.isEmpty()){
                    for(CostAdjustDetailParams param : costAdjustDetailParams){
                        // The JSON is built from every param, including those excluded from the
                        // sums below; seq numbers them from 1.
                        oldValueStr = JSONDataHelper.JsonFieldData(oldValueStr,param,seq++);
                    }
                    for(CostAdjustDetailParams param : costAdjustDetailParams){

                        Object costElementId = param.getCostElementId();
                        Object costSubElementId = param.getCostSubElementId();
                        // Ids are parsed from their text form, so a value that is not a number
                        // throws NumberFormatException.
                        if ( null != costElementId && null != costSubElementId
                                && Long.parseLong(String.valueOf(costElementId)) != 0
                                && Long.parseLong(String.valueOf(costSubElementId)) != 0){
                            if (param.getDdiff_g() != null){
                                diff_g  = diff_g.add(param.getDdiff_g());
                            }
                            if (param.getDdiff_h() != null){
                                diff_h  = diff_h.add(param.getDdiff_h());
                            }
                            if (param.getDdiff_k() != null){
                                diff_k  = diff_k.add(param.getDdiff_k());
                            }
                            if (param.getDdiff_p() != null){
                                diff_p  = diff_p.add(param.getDdiff_p());
                            }
                            if (param.getDdiff_q() != null){
                                diff_q  = diff_q.add(param.getDdiff_q());
                            }
                            if (param.getDdiff_r() != null){
                                diff_r  = diff_r.add(param.getDdiff_r());
                            }

                            if (param.getDdiff_m() != null){
                                diff_m  = diff_m.add(param.getDdiff_m());
                            }

                            if (param.getDdiff_s() != null){
                                diff_s  = diff_s.add(param.getDdiff_s());
                            }
                            if (param.getDdiff_t() != null){
                                diff_t  = diff_t.add(param.getDdiff_t());
                            }
                            if (param.getDdiff_c() != null){
                                diff_c  = diff_c.add(param.getDdiff_c());
                            }
                            if (param.getDdiff_x() != null){
                                diff_x  = diff_x.add(param.getDdiff_x());
                            }
                            if (param.getDdiff_w() != null){
                                diff_w  = diff_w.add(param.getDdiff_w());
                            }
                            if (param.getDdiff_y() != null){
                                diff_y  = diff_y.add(param.getDdiff_y());
                            }
                        }
                    }
                }

                BigDecimal totalAdjustamt = BigDecimal.ZERO;
                // The total is the sum of all thirteen items. Example: diff_g 5, diff_h -2 and the
                // rest zero give an adjustment amount of 3.
                totalAdjustamt = diff_g.add(diff_h).add(diff_k).add(diff_p).add(diff_q).add(diff_r).add(diff_m).add(diff_s).add(diff_t).add(diff_c).add(diff_x).add(diff_w).add(diff_y);
                paramList.add(new Object[]{oldValueStr,totalAdjustamt, diff_g, diff_h, diff_k, diff_p, diff_q, diff_r,diff_m,diff_s,diff_t,diff_c,diff_x,diff_w,diff_y, entryId});
            }

        }
        String sql = "update t_cal_stdcostdiffentry set fsubentryentity = ?,fadjustamt = ?,fdiff_g = ?,fdiff_h = ?,fdiff_k = ?,fdiff_p = ?,fdiff_q = ?,fdiff_r = ?,fdiff_m = ?,fdiff_s = ?,fdiff_t = ?,fdiff_c = ?,fdiff_x = ?,fdiff_w = ?,fdiff_y = ? where fentryid = ?";
        // The update is skipped when no bill had entries.
        if (paramList != null && paramList.size() != 0){
            try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_stdcostdiff",
                    new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, infoIds)})){
                ctx.set();
                DB.executeBatch(CommonUtils.getCalDBRouteKey(),sql, paramList);
            }
        }
    }

    /**
     * 按类型更新成本记录单分录的标准成本、实际成本、单位标准成本、单位实际成本及单价来源类型
     * @param entryIds
     * @param type
     */
    public static void calCostpricesourceRecordCost(Long[] entryIds, String type){
        // 更新成本记录单分录按单位成本计算的金额，同时更新单价来源类型
        String sql = "update t_cal_calcostrecordentry set funitactualcost = ?,factualcost = ?,funitstandardcost = ?,fstandardcost = ?,fcostpricesource = ?,fdesignatedcost = ? where fentryid = ?";
        // Same per-entry roll-up as calCostRecordCost; it also rewrites the cost price source and
        // the designated flag according to type. The designated flag starts as "1" when the entry
        // is already designated, otherwise "0". For a type other than the four handled, the source
        // and that flag are written back unchanged.
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord_detail", "entryid,standardcost,actualcost,unitstandardcost,unitactualcost",
                new QFilter("entryid","in", entryIds).toArray(), null);
        try {
            DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord", "localcurrency.priceprecision,entry.id,entry.baseqty,entry.costpricesource as costpricesource,entry.ispresent as ispresent,entry.designatedcost as designatedcost",
                    new QFilter("entry.id", "in", entryIds).toArray(), null);
            try {
                DataSet groupDataSet = dataSet.groupBy(new String[]{"entryid"}).sum("standardcost").sum("actualcost").sum("unitstandardcost").sum("unitactualcost").finish();

                try {

                    Map<Long, BigDecimal> standardMap = new HashMap<>();
                    Map<Long, BigDecimal> actualMap = new HashMap<>();
                    Map<Long, BigDecimal> unitStandardMap = new HashMap<>();
                    Map<Long, BigDecimal> unitActualMap = new HashMap<>();
                    for (Row row : groupDataSet) {
                        standardMap.put(row.getLong("entryid"), row.getBigDecimal("standardcost"));
                        actualMap.put(row.getLong("entryid"), row.getBigDecimal("actualcost"));
                        unitStandardMap.put(row.getLong("entryid"), row.getBigDecimal("unitstandardcost"));
                        unitActualMap.put(row.getLong("entryid"), row.getBigDecimal("unitactualcost"));
                    }
                    List<Object[]> paramList = new ArrayList<>();
                    for (Row row : costRecordDataSet) {

                        long entryId = row.getLong("entry.id");
                        BigDecimal standardcost = standardMap.get(entryId);
                        BigDecimal actualcost = actualMap.get(entryId);
                        BigDecimal unitStandardCost = unitStandardMap.get(entryId);
                        BigDecimal unitActualCost = unitActualMap.get(entryId);
                        String costpricesource = null;
                        String designated = "0"; // 默认为非指定成本
                        costpricesource = row.getString("costpricesource");
                        boolean ispresent = row.getBoolean("ispresent");
                        boolean designatedcost = row.getBoolean("designatedcost");
                        if (designatedcost) {
                            designated = "1";
                        }

                        // Gift entries, marked ispresent, keep their source and flag under
                        // PurWriteOff. Any other entry gets the payable type appended and that
                        // type's designated value.
                        if ("PurWriteOff".equals(type)) {
                            if (!ispresent) {
                                // 非赠品时追加应付指定类型
                                costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource,
                                        CostPriceSourceTypeEnum.PAY_ABLE_SPECIFICATION.getValue());
                                designated = CostPriceSourceTypeEnum.PAY_ABLE_SPECIFICATION.getDesignated();
                            }
                        }
                        else if ("UnCostEstimate".equals(type)) {
                            // 删除费用暂估类型
                            costpricesource = CostPriceSourceTypeEnum.getDeleteCostPriceSourceValue(costpricesource,
                                    CostPriceSourceTypeEnum.FEE_TEMP_SPECIFICATION.getValue());
                            designated = CostPriceSourceTypeEnum.getDesignatedByCostPriceSource(costpricesource);
                        }
                        else if ("FeeBackShare".equals(type)) {
                            // 删除费用分摊类型
                            costpricesource = CostPriceSourceTypeEnum.getDeleteCostPriceSourceValue(costpricesource,
                                    CostPriceSourceTypeEnum.FEE_SHARE_SPECIFICATION.getValue());
                            designated = CostPriceSourceTypeEnum.getDesignatedByCostPriceSource(costpricesource);
                        }
                        else if ("ExpenseItemFeeShare".equals(type)) {
                            // 追加费用分摊类型
                            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource,
                                    CostPriceSourceTypeEnum.FEE_SHARE_SPECIFICATION.getValue());
                            designated = CostPriceSourceTypeEnum.FEE_SHARE_SPECIFICATION.getDesignated();
                        }
                        paramList.add(new Object[]{unitActualCost, actualcost, unitStandardCost, standardcost, costpricesource, designated, entryId});
                    }
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(),sql, paramList);
                } finally {
                    groupDataSet.close();
                }

            }finally {
                costRecordDataSet.close();
            }
        } finally {
            dataSet.close();
        }
    }

    /**
     * Same id as getDefalutMaterialId, the sub-element half of the default material pair.
     */
    public static Long getDefaultMatSubElementId() {
        return CommonConstant.DEFAULT_MATERIAL_SUBCOSTELEMENT;
    }

    /**
     * 获取按成本要素核算的成本科目，线程内缓存
     */
    public static Set<Long> getEnableCalByEleCostAcctIds(){
        // The first call in a thread queries and caches; later calls return the same set instance,
        // so changes made by a caller are seen by later callers in that thread.
        Set<Long> enableCalByEleCostAccountIds = (Set<Long>)ThreadCache.get(CAL_BALANCE_ENABLECALBYELEMENTCOSTACCOUNTIDS);
        if (enableCalByEleCostAccountIds == null){
            enableCalByEleCostAccountIds = new HashSet<>(4);
            QFilter filter = new QFilter("calpolicy.calbycostelement", "=", true);
            DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_bd_costaccount",
                    "id", filter.toArray(), null);
            try{
                for (Row row : dataSet) {
                    enableCalByEleCostAccountIds.add(row.getLong("id"));
                }
            }finally {
                dataSet.close();
            }
            ThreadCache.put(CAL_BALANCE_ENABLECALBYELEMENTCOSTACCOUNTIDS,enableCalByEleCostAccountIds);
        }
        return enableCalByEleCostAccountIds;
    }

    /**
     * 获取默认物料成本要素，线程内缓存
     */
    public static Long getDefMatEleId4MatWf(){
        // Chooses the first enabled, synced type-001 sub-element, ordered by defaultvalue
        // descending and then by number, so one flagged as default comes first. With none found it
        // falls back to the default material sub-element; either way the choice is cached for the
        // thread.
        Long matSubElementid = (Long)ThreadCache.get(DEFAULT_MATSUBELEMENT_MATWF);
        if( matSubElementid == null){
            QFilter filter = new QFilter("type","=", "001");
            filter.and("enable","=", Boolean.TRUE);
            filter.and("syncflag", "=", Boolean.TRUE);
            DataSet subEleDs = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement",
                    "id", filter.toArray(), "defaultvalue desc,number");
            try {
                for (Row row : subEleDs) {
                    matSubElementid = row.getLong("id");
                    if (matSubElementid != null){
                        break;
                    }
                }
            } finally {
                subEleDs.close();
            }
            matSubElementid = matSubElementid==null ? getDefalutMaterialId() : matSubElementid;
            ThreadCache.put(DEFAULT_MATSUBELEMENT_MATWF,matSubElementid);
        }
       return matSubElementid;
    }

    /**
     * 获取默认加工费成本要素，线程内缓存
     */
    public static Long getDefProcessEleId4MatWf(){
        // Same selection as the material variant, for type-005 sub-elements, falling back to
        // DEFAULT_PROCESS_SUB_ELEMENT.
        Long processSubElementid = (Long)ThreadCache.get(DEFAULT_PROCESS_SUB_ELE_CACHE_KEY);
        if( processSubElementid == null){
            QFilter filter = new QFilter("type","=", "005");
            filter.and("enable","=", Boolean.TRUE);
            filter.and("syncflag", "=", Boolean.TRUE);
            DataSet subEleDs = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement",
                    "id", filter.toArray(), "defaultvalue desc,number");
            try {
                for (Row row : subEleDs) {
                    processSubElementid = row.getLong("id");
                    if (processSubElementid != null){
                        break;
                    }
                }
            } finally {
                subEleDs.close();
            }
            processSubElementid = processSubElementid==null ? DEFAULT_PROCESS_SUB_ELEMENT : processSubElementid;
            ThreadCache.put(DEFAULT_PROCESS_SUB_ELE_CACHE_KEY,processSubElementid);
        }
       return processSubElementid;
    }

    /**
     * 获取所有成本要素及类型
     */
    public static Map<Long,String> getSubElesType() {
        // Reads synced sub-elements through the platform's cache and maps each primary key to its
        // type code, such as "001".
        Map<Long,String> subElesTypeMap = new HashMap<>(CommonConstant.INIT_SIZE);
        QFilter q = new QFilter("syncflag","=","1");
        Map<Object, DynamicObject> subEleDycs = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("cad_subelement"),
                new QFilter[] {q});
        for (DynamicObject subEleDyc : subEleDycs.values()) {
            subElesTypeMap.put((Long)subEleDyc.getPkValue(), subEleDyc.getString("type"));
        }
        return subElesTypeMap;
    }

    /**
     * 根据核算组织+物料获取物料默认成本要素id
     * @param calOrgId
     * @param materialId
     * @return
     */
    public static Long getImospDefMatEleId4MatWf(Long calOrgId, Long materialId){
        // Takes index 1 of the service value, the sub-element by the [element, sub-element] layout
        // read elsewhere. A zero result, including when the service returns nothing, falls back to
        // the thread-cached getDefMatEleId4MatWf.
        Set<Long> materialIdSet =  new HashSet<Long>(16);
        materialIdSet.add(materialId);
        Long subelementId = 0L;
        Map<Long,Long[]> matEleMap = (Map<Long,Long[]>) DispatchServiceHelper.invokeBizService("macc", "cad",
                "SubElementAndMatService", "getSubElementByOrg", new Object[]{calOrgId, materialIdSet, TimeServiceHelper.now(), true});
        if (matEleMap != null && !matEleMap.isEmpty()) {
            for (Map.Entry<Long, Long[]> entry : matEleMap.entrySet()) {
                Long[] elements = entry.getValue();
                subelementId = elements[1];
            }
        }
        if (subelementId == 0L) {
            subelementId = CostElementHelper.getDefMatEleId4MatWf();
        }
        return subelementId;
    }

    /**
     * 根据核算组织+物料获取物料默认成本要素明细及成本要素
     * @param calOrgId
     * @param materialId
     * @return
     */
    public static Long[] getImospDefMatEleId4MatWfs(Long calOrgId, Long materialId){
        // Returns [sub-element, element] swapped from the service's [element, sub-element]. The
        // default material pair is returned when the service gives nothing or a zero sub-element.
        Set<Long> materialIdSet =  new HashSet<Long>(16);
        materialIdSet.add(materialId);
        Long subelementId = 0L;
        Long[] elements = new Long[2];
        Map<Long,Long[]> matEleMap = (Map<Long,Long[]>) DispatchServiceHelper.invokeBizService("macc", "cad",
                "SubElementAndMatService", "getSubElementByOrg", new Object[]{calOrgId, materialIdSet, TimeServiceHelper.now(), true});
        if (matEleMap != null && !matEleMap.isEmpty()) {
            for (Map.Entry<Long, Long[]> entry : matEleMap.entrySet()) {
                Long matelements[] = entry.getValue();
                elements[0] = matelements[1];// 成本子要素
                elements[1] = matelements[0];// 成本要素
                subelementId = matelements[1];

            }
        }
        if (subelementId == 0L) {
            elements = CostElementHelper.getDefaultMaterialElements();
        }
        return elements;
    }

    /**
     * 获取所有的成本要素明细id
     *
     * @return subElementIds
     */
    public static Set<Long> getAllSubelements() {
        // Collects the ids of synced sub-elements that have a detail row, skipping null or zero
        // ids; duplicates collapse in the set.
        Set<Long> subElementIds = new HashSet<>();
        QFilter q  = new QFilter("syncflag","=","1");
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement","id",
                q.toArray(), null);
        try {
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail",
                    "element,subelement", null, null);
            try {
                DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement").select(new String[] { "id as subelement" },
                        new String[] { "element" }).finish();
                try {
                    for (Row row : joinDataSet) {
                        if (row.getLong("subelement") == null || row.getLong("subelement").compareTo(0L) == 0){
                            continue;
                        }
                        subElementIds.add( row.getLong("subelement"));
                    }
                } finally {
                    joinDataSet.close();
                }
            } finally {
                detailDataSet.close();
            }
        } finally {
            dataSet.close();
        }
        return subElementIds;
    }

    /**
     * 根据成本科目id判断是否按分录成本要素核算成本
     * @param costAccountIds
     * @return
     */
    public static Map<Long, Boolean> getCalByCostElementMap(Set<Long> costAccountIds) {
        // Null or empty input yields an empty map. Otherwise every requested account starts as
        // false and is set to true only when its policy has calbycostelement set, so each
        // requested id is a key in the result.
        if (costAccountIds == null || costAccountIds.isEmpty()){
            return new HashMap<>();
        }
        Map<Long, Boolean> resultMap = new HashMap<>(costAccountIds.size());
        for (Long costAccountId : costAccountIds){
            resultMap.put(costAccountId, false);
        }
        QFilter filter = new QFilter("id", "in", costAccountIds);
        filter.and("calpolicy.calbycostelement", "=", true);
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_bd_costaccount",
                "id", filter.toArray(), null);
        try{
            for (Row row : dataSet) {
                resultMap.put(row.getLong("id"), true);
            }
        }finally {
            dataSet.close();
        }
        return resultMap;
    }
}
