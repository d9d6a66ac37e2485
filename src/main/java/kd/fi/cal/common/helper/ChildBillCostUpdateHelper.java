/*
 * Recomputes the cost amounts of cost-record entries that hang under an ancestor entry, taking the
 * ancestor's cost as given. Ids are split into chunks, and each chunk runs
 * updateChildBillCostBatch. When isCostRecordDetail is set, entries whose business entity is not
 * in the inbound set are recomputed per cost sub-element by updateChildBillCostByEle, which writes
 * entry and detail rows itself. The remaining ids go through buildTrees and handleChildNode, which
 * only queue SQL parameters into the instance lists paramList and costDetailParamList and collect
 * ids in childEntryIdSet. updateChildBillCostBatch then executes the queued parameters in a fixed
 * order and clears them, so those fields carry state only within one batch.
 */
package kd.fi.cal.common.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.enums.CostSrcEnum;
import kd.fi.cal.common.model.CostRecordChildNode;
import kd.fi.cal.common.util.CommonUtils;

/**
 * @Description 从单调整子单成本
 */
public class ChildBillCostUpdateHelper {

    /**
     * Keyed by "costTypeId|materialId". handleChildNode takes the first element of the array as
     * the sub-element id for the detail difference, and only when isCostRecordDetail is set.
     */
    private Map<String, Long[]> costTypeMaterialMap;

    /**
     * Parameter rows for getUpdateSql. Each has five values, or six with the cost source when the
     * expense-bill option is used, and the order must match that statement's placeholders.
     */
    private List<Object[]> paramList = new ArrayList<>();
    /**
     * 子单更新成本金额时产生的“费用明细”
     */
    private List<Object[]> costDetailParamList = new ArrayList<>();

    /**
     * Only the first element is read, as the fallback sub-element id in handleChildNode when no
     * cost-type/material mapping applies.
     */
    private Long[] defaultElementIds;

    /**
     * When true, updateChildBillCostBatch routes non-inbound entries to the per-sub-element path,
     * and handleChildNode may take the element id from costTypeMaterialMap.
     */
    private boolean isCostRecordDetail;

    /**
     * Collects the child entries of the current batch whose detail totals changed, so their unit
     * costs can be recomputed at the end of the batch. Cleared once done.
     */
    private Set<Long> childEntryIdSet = new HashSet<>();


    /**
     * Maps a cost sub-element id to a type code. sumEleCost2Entry reads only the codes "001" to
     * "005", so sub-elements with any other code add nothing to the entry totals.
     */
    private Map<Long, String> subElesTypeMap = CostElementHelper.getSubElesType();

    /**
     * Keeps the caller's map and array as given. Nothing here checks them, so defaultElementIds
     * must have at least one element before handleChildNode runs.
     */
    public ChildBillCostUpdateHelper(Map<String, Long[]> costTypeMaterialMap, Long[] defaultElementIds, boolean isCostRecordDetail) {
        this.costTypeMaterialMap = costTypeMaterialMap;
        this.defaultElementIds = defaultElementIds;
        this.isCostRecordDetail = isCostRecordDetail;
    }

    /**
     * Delegates with an empty string as isExpOption.
     */
    public void updateChildBillCost(Set<Long> entryIdSet) {
        updateChildBillCost(entryIdSet, "");
    }

    /**
     * 根据记录中的id批量更新其子单据的成本金额
     * @param entryIdSet 父级单据分录Id
     */
    public void updateChildBillCost(Set<Long> entryIdSet, String isExpOption) {

        // Chunks of 10000 ids. Each chunk runs inside its own AlgoContext, which
        // try-with-resources closes when the chunk finishes.
        List<List<Long>> partition = Lists.partition(new ArrayList<Long>(entryIdSet), 10000);
        partition.forEach(
                tmpList -> {
                    try (AlgoContext context = Algo.newContext()) {
                        updateChildBillCostBatch(new HashSet<Long>(tmpList), isExpOption);
                    }
                }
        );
    }

    public void updateChildBillCostBatch(Set<Long> entryIdSet, String isExpOption) {
        // 初始化结构
        entryIdSet = new HashSet<>(entryIdSet);
        // entryIdSet was copied on the line above, so removeAll changes only the copy and never
        // the caller's set. Inbound entries are kept for the tree path. Every other id is handled
        // by sub-element in chunks of 10000, each with its own AlgoContext.
        if (isCostRecordDetail) {
            Set<Long> inEntryIds = getInEntryIds(entryIdSet);
            entryIdSet.removeAll(inEntryIds);
            int size = 10000;
            Lists.partition(new ArrayList<>(entryIdSet), size).forEach(
                    list -> {
                        try (AlgoContext context = Algo.newContext()) {
                            updateChildBillCostByEle(list);
                        }
                    }
            );
            // From here on the tree path sees only inbound ids. When isCostRecordDetail is false,
            // it sees all ids.
            entryIdSet = inEntryIds;
        }
        List<Long> entryIdList = new ArrayList<>(entryIdSet);
        // Chunks of 1000 keep the IN filter of each buildTrees query bounded. Each chunk's nodes
        // only add to the shared parameter lists, and nothing is written until after the loop.
        List<List<Long>> partition = Lists.partition(entryIdList, 1000);
        for (List<Long> list : partition) {
            // 多级记录处理
            List<CostRecordChildNode> nodeList = buildTrees(list);
            for (CostRecordChildNode node : nodeList) {
                handleChildNode(node, isExpOption);
            }
        }
        // The order below matters. Entry amounts are written first, then the detail differences
        // are added, and only then is the detail unit cost recomputed from the updated totals.
        // Running calculateDetailUnitActual earlier would divide the old totals.
        if (!paramList.isEmpty()) {
            // The SQL shape is chosen by the same EXPBILL test that handleChildNode used when it
            // built the rows, so the number of parameters matches the number of placeholders.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),getUpdateSql(CostSrcEnum.EXPBILL.getValue().equals(isExpOption)), paramList);
            paramList.clear();
        }
        // 单据更新金额时，更新费用明细
        if (!costDetailParamList.isEmpty()) {
            // This statement adds a difference (new minus old actual cost) to the detail row. It
            // is not a replacement, so each difference must be executed exactly once: the list is
            // cleared once executed.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), getCostRecordDetailSql(), costDetailParamList);
            costDetailParamList.clear();
        }
        //根据费用明细更新总额更新单位成本
        if (!childEntryIdSet.isEmpty()) {
            // Only entries touched by handleChildNode in this batch are reloaded. Entries handled
            // by updateChildBillCostByEle are not collected here.
            calculateDetailUnitActual(childEntryIdSet);
            childEntryIdSet.clear();
        }
    }

    /**
     * 按费用类型批量更新下层单据的成本
     * 按成本记录头的分组进行间接所有下层单据的费用调整
     *
     * @param entryIds 父级单据分录Id
     */
    private void updateChildBillCostByEle(List<Long> entryIds) {
        // Reads one row per cost detail of every entry that shares one of the given ancestors, the
        // ancestor's own entry included. The rows are sorted by ancestorentryid, so all rows of
        // one ancestor arrive together.
        QFilter q = new QFilter("entry.ancestorentryid", "in", entryIds);
        StringBuilder selSB = new StringBuilder();
        selSB.append("writeoffendperiod,costaccount.costtype costtype,writeoffperiod,writeoffstatus,ischargeoff,ischargeoffed,localcurrency.amtprecision amtprecision");
        selSB.append(",entry.fatherentryid fatherentryid,entry.ancestorentryid ancestorentryid,entry.material material,entry.id entryid,entry.fee fee,entry.resource resource,entry.actualcost actualcost,entry.unitactualcost unitactualcost,entry.manufacturecost manufacturecost,entry.processcost processcost,entry.baseqty baseqty,entry.materialcost materialcost,entry.unitmaterialcost unitmaterialcost,entry.costpricesource as costpricesource");
        selSB.append(",entry.subentrycostelement.id as detailid,entry.subentrycostelement.costsubelement costsubelement,entry.subentrycostelement.sub_unitactualcost sub_unitactualcost,entry.subentrycostelement.sub_actualcost sub_actualcost");
        DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", selSB.toString(), q.toArray(), "entry.ancestorentryid");
        Map<Long, List<RowX>> anEntryIdRowsMap = new HashMap<>(CommonConstant.INIT_SIZE);
        Map<Long, Map<Long, List<RowX>>> anEntryIdAEntryIdRowsMap = new HashMap<>(CommonConstant.INIT_SIZE);
        Map<Long, Map<Long, List<RowX>>> anEntryIdBEntryIdRowsMap = new HashMap<>(CommonConstant.INIT_SIZE);
        Long preAnEntryId = null;
        RowMeta rowMeta = costRecordDs.getRowMeta();
        for (Row row : costRecordDs) {
            Long costSubEleId = row.getLong("costsubelement");
            // Rows without a sub-element (null or 0) are dropped. An entry with no detail rows
            // therefore produces no update on this path.
            if (costSubEleId == null || costSubEleId.equals(0L)){
                continue;
            }
            // The row values are copied into a RowX array in rowMeta order, so later getFieldIndex
            // lookups on rowMeta address the same columns.
            Object[] newRow = createNewRow(row, rowMeta);
            RowX rowX = new RowX(newRow);
            Long anEntryId = row.getLong("ancestorentryid");
            Long entryId= row.getLong("entryid");
            // The flush happens only when the ancestor changes and more than 10000 ancestors are
            // buffered. Because of the sort order, no ancestor's rows are ever split between two
            // flushes.
            boolean isDiffAnEntry = preAnEntryId != null && !preAnEntryId.equals(anEntryId);
            int size = 10000;
            if (isDiffAnEntry && anEntryIdRowsMap.size() > size) {
                updateChildBillCostByEleBatch(anEntryIdRowsMap, anEntryIdAEntryIdRowsMap, anEntryIdBEntryIdRowsMap, rowMeta);
                anEntryIdRowsMap = new HashMap<>(CommonConstant.INIT_SIZE);
                anEntryIdAEntryIdRowsMap = new HashMap<>(CommonConstant.INIT_SIZE);
                anEntryIdBEntryIdRowsMap = new HashMap<>(CommonConstant.INIT_SIZE);
            }
            // A row whose entry id equals its ancestor id belongs to the ancestor itself. Other
            // rows are split by writeoffstatus "A" or "B", and any other status is ignored.
            if (entryId.equals(anEntryId)) {
                List<RowX> anRows = anEntryIdRowsMap.computeIfAbsent(anEntryId, k -> new ArrayList<>(16));
                anRows.add(rowX);
            } else if ("A".equals(row.getString("writeoffstatus"))) {
                Map<Long, List<RowX>> aEntryIdRowsMap = anEntryIdAEntryIdRowsMap.computeIfAbsent(anEntryId, k -> new HashMap<>(CommonConstant.INIT_SIZE));
                List<RowX> aRows = aEntryIdRowsMap.computeIfAbsent(entryId, k -> new ArrayList<>(16));
                aRows.add(rowX);
            } else if ("B".equals(row.getString("writeoffstatus"))) {
                Map<Long, List<RowX>> bEntryIdRowsMap = anEntryIdBEntryIdRowsMap.computeIfAbsent(anEntryId, k -> new HashMap<>(CommonConstant.INIT_SIZE));
                List<RowX> bRows = bEntryIdRowsMap.computeIfAbsent(entryId, k -> new ArrayList<>(16));
                bRows.add(rowX);
            }
            preAnEntryId = anEntryId;
        }
        // Flushes the last group. It is skipped when no ancestor row was buffered, even if A or B
        // rows were.
        if (anEntryIdRowsMap.size() > 0) {
            updateChildBillCostByEleBatch(anEntryIdRowsMap, anEntryIdAEntryIdRowsMap, anEntryIdBEntryIdRowsMap, rowMeta);
        }
    }

    /**
     * Copies every field by name, in metadata order, into a plain array that outlives the DataSet
     * iteration.
     */
    private Object[] createNewRow(Row row, RowMeta rowMeta) {
        int resultFieldCount = rowMeta.getFieldCount();
        Object[] newValues = new Object[resultFieldCount];
        Field[] srcFields = rowMeta.getFields();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            newValues[i] = row.get(srcFields[i].getName());
        }
        return newValues;
    }


    /**
     * 按费用类型批量更新下层单据的成本
     *
     * @param anEntryIdRowsMap 祖先分录Id-记录行
     */
    private void updateChildBillCostByEleBatch(
            Map<Long, List<RowX>> anEntryIdRowsMap,
            Map<Long, Map<Long, List<RowX>>> anEntryIdAEntryIdRowsMap,
            Map<Long, Map<Long, List<RowX>>> anEntryIdBEntryIdRowsMap,
            RowMeta rowMeta
    ) {
        // 按当前单据批量计算
        List<Object[]> detailParams = new ArrayList<>(16);
        List<Object[]> entryParams = new ArrayList<>(16);

        // For each ancestor, the A entries are computed first, then the B entries, because B
        // amounts subtract what the A entries took. Parameters are gathered for all ancestors and
        // executed once at the end.
        for (Map.Entry<Long, List<RowX>> anEntry : anEntryIdRowsMap.entrySet()) {
            Long anEntryId = anEntry.getKey();
            List<RowX> anDtlRows = anEntry.getValue();
            // < 费用类型, 对应的成本行 >
            Map<Long, RowX> anSubEleRowMap = new HashMap<>(CommonConstant.INIT_SIZE);
            // 构建当前分录费用类型和记录行映射关系
            for (RowX anDtlRow : anDtlRows) {
                // One ancestor detail row per sub-element. If a sub-element appears twice, the
                // later row wins.
                Long subEleId = anDtlRow.getLong(rowMeta.getFieldIndex("costsubelement"));
                anSubEleRowMap.put(subEleId, anDtlRow);
            }
            // 当前费用类型在A单据核销期间内归集的总金额
            Map<Long, Map<Long, BigDecimal>> aEleIdWfPeriodEleCostSumMap = new HashMap<>(CommonConstant.INIT_SIZE);
            // Keyed by A entry id. An ancestor with no A entries gets an empty map, so the B step
            // subtracts nothing.
            Map<Long, List<RowX>> aEntryIdRowMap = anEntryIdAEntryIdRowsMap.get(anEntryId);
            aEntryIdRowMap = aEntryIdRowMap == null ? new HashMap<>(0) : aEntryIdRowMap;
            int i = 0;
            for (Map.Entry<Long, List<RowX>> aEntryIdRowEntry : aEntryIdRowMap.entrySet()) {
                // "Last" means the last entry in HashMap iteration order, and that entry takes the
                // rounding residue.
                boolean isLastA = i == aEntryIdRowMap.size() - 1;
                Long aEntryId = aEntryIdRowEntry.getKey();
                List<RowX> aDtlRows = aEntryIdRowEntry.getValue();
                // 当月A的分类型费用总额
                Map<String, BigDecimal> aSubTypeSumCostMap = new HashMap<>(CommonConstant.INIT_SIZE);
                Map<String, BigDecimal> aSubTypeUnitCostMap = new HashMap<>(CommonConstant.INIT_SIZE);
                for (RowX aDtlRow : aDtlRows) {
                    // A单据的费用明细
                    Long aSubEleId = aDtlRow.getLong(rowMeta.getFieldIndex("costsubelement"));
                    String subType = subElesTypeMap.get(aSubEleId);
                    // 核销数量
                    BigDecimal aBaseQty =aDtlRow.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
                    Integer amtPrecision =  aDtlRow.getInteger(rowMeta.getFieldIndex("amtprecision"));
                    Long detailId = aDtlRow.getLong(rowMeta.getFieldIndex("detailid"));
                    // 获取对应费用明细
                    RowX anRow = anSubEleRowMap.get(aSubEleId);
                    // A对应费用明细的单位金额
                    BigDecimal anSubUnitActCost =  anRow.getBigDecimal(rowMeta.getFieldIndex("sub_unitactualcost"));
                    // The default amount is the ancestor's unit cost times the A quantity, rounded
                    // to the currency's amount precision. Example: 3.3333333333 × 2 = 6.67 at 2
                    // places.
                    BigDecimal newASubCost = anSubUnitActCost.multiply(aBaseQty).setScale(amtPrecision, RoundingMode.HALF_UP);
                    Long writeOffEndPeriod  = anRow.getLong(rowMeta.getFieldIndex("writeoffendperiod"));
                    if (isLastA && writeOffEndPeriod != null && writeOffEndPeriod != 0) {
                        BigDecimal anRowSubActCost = anRow.getBigDecimal(rowMeta.getFieldIndex("sub_actualcost"));
                        // 核销期间内A对应费用明细的金额
                        BigDecimal aEleCostSum = BigDecimal.ZERO;
                        // 获取费用明细在核销期间内的各期间，各期间内的金额总和
                        Map<Long, BigDecimal> aWfPeriodEleCostSumMap = aEleIdWfPeriodEleCostSumMap.get(aSubEleId);
                        aWfPeriodEleCostSumMap = aWfPeriodEleCostSumMap == null ? new HashMap<>(0) : aWfPeriodEleCostSumMap;
                        for (BigDecimal aWfPeriodEleCostSum : aWfPeriodEleCostSumMap.values()) {
                            aEleCostSum = aEleCostSum.add(aWfPeriodEleCostSum);
                        }
                        // On the last A entry of an ancestor with a write-off end period, the
                        // amount is not unit cost times quantity. It is the ancestor's sub-element
                        // total minus what earlier A entries already took for that sub-element
                        // across all periods, so rounding residue lands here. Example: total
                        // 100.00 at unit 33.3333333333, three A entries of quantity 1 give 33.33,
                        // 33.33, then 100.00 - 66.66 = 33.34.
                        newASubCost = anRowSubActCost.subtract(aEleCostSum);
                    }
                    // Running total per sub-element and per write-off period. The last A entry
                    // reads it across all periods, and B entries read only the periods not after
                    // their own.
                    Map<Long, BigDecimal> wfPeriodEleCostSumMap = aEleIdWfPeriodEleCostSumMap.computeIfAbsent(aSubEleId, k -> new HashMap<>(CommonConstant.INIT_SIZE));
                    Long aWfPeriod = aDtlRow.getLong(rowMeta.getFieldIndex("writeoffperiod"));

                    BigDecimal aWfPeriodEleCostSum = wfPeriodEleCostSumMap.computeIfAbsent(aWfPeriod, k -> BigDecimal.ZERO);
                    wfPeriodEleCostSumMap.put(aWfPeriod, aWfPeriodEleCostSum.add(newASubCost));
                    // 生成当前单据成本更新参数， 1、成本金额 2、单位金额 3、成本费用明细记录id
                    detailParams.add(new Object[]{newASubCost, anSubUnitActCost, detailId});

                    // 对记录行金额按费用类型累计分组
                    BigDecimal tmpSumCost = aSubTypeSumCostMap.computeIfAbsent(subType, k -> BigDecimal.ZERO);
                    // Amounts are summed by sub-element type code, giving the entry's material,
                    // fee, manufacture, resource and process totals.
                    aSubTypeSumCostMap.put(subType, tmpSumCost.add(newASubCost));
                    // 对记录行金额的单位金额按费用类型累计分组
                    BigDecimal tmpUnitCost = aSubTypeUnitCostMap.computeIfAbsent(subType, k -> BigDecimal.ZERO);
                    // The ancestor's unit costs are summed by type as well. sumEleCost2Entry uses
                    // these sums only when the entry quantity is zero.
                    aSubTypeUnitCostMap.put(subType, tmpUnitCost.add(anSubUnitActCost));
                }
                // Adds one entry-level update row per A entry, built from all of its detail rows.
                sumEleCost2Entry(entryParams, aEntryId, aDtlRows, aSubTypeSumCostMap, aSubTypeUnitCostMap, rowMeta);
                i++;
            }
            // B entries of this ancestor. An ancestor with none gets an empty map.
            Map<Long, List<RowX>> bEntryIdRowMap = anEntryIdBEntryIdRowsMap.get(anEntryId);
            bEntryIdRowMap = bEntryIdRowMap == null ? new HashMap<>(0) : bEntryIdRowMap;
            // 再累计B行
            for (Map.Entry<Long, List<RowX>> bEntryIdRowEntry : bEntryIdRowMap.entrySet()) {
                Long bEntryId = bEntryIdRowEntry.getKey();
                List<RowX> bDtlRows = bEntryIdRowEntry.getValue();
                Map<String, BigDecimal> bSubTypeSumCostMap = new HashMap<>(CommonConstant.INIT_SIZE);
                Map<String, BigDecimal> bSubTypeUnitCostMap = new HashMap<>(CommonConstant.INIT_SIZE);
                for (RowX bDtlRow : bDtlRows) {
                    // 本月B的费用明细
                    Long bSubEleId = bDtlRow.getLong(rowMeta.getFieldIndex("costsubelement"));
                    // 核销期间
                    Long bWfPeriodId = bDtlRow.getLong(rowMeta.getFieldIndex("writeoffperiod"));
                    Long bDetailId = bDtlRow.getLong(rowMeta.getFieldIndex("detailid"));
                    String subType = subElesTypeMap.get(bSubEleId);
                    // 使用当前累计的A产生的费用明细的金额中期间不大于当前期间的部分 更新B
                    // 核销期间A的总额
                    BigDecimal beforeTotalAEleCost = BigDecimal.ZERO;
                    // 各期间，当前费用明细金额总和
                    Map<Long, BigDecimal> wfPeriodEleCostSumMap = aEleIdWfPeriodEleCostSumMap.get(bSubEleId);
                    wfPeriodEleCostSumMap = wfPeriodEleCostSumMap == null ? new HashMap<>(0) : wfPeriodEleCostSumMap;
                    // Only A totals whose write-off period id is less than or equal to the B row's
                    // period id are included, comparing the ids as numbers.
                    for (Map.Entry<Long, BigDecimal> wfPeriodEleCostSumEntry : wfPeriodEleCostSumMap.entrySet()) {
                        Long aWfPeriodId = wfPeriodEleCostSumEntry.getKey();
                        BigDecimal aEleCostSum = wfPeriodEleCostSumEntry.getValue();
                        if (aWfPeriodId.compareTo(bWfPeriodId) <= 0) {
                            beforeTotalAEleCost = beforeTotalAEleCost.add(aEleCostSum);
                        }
                    }
                    RowX anRow = anSubEleRowMap.get(bSubEleId);
                    BigDecimal anRowSubActCost = anRow.getBigDecimal(rowMeta.getFieldIndex("sub_actualcost"));
                    // B takes the ancestor's sub-element total minus what the included A entries
                    // took. Example: total 100.00 with A amounts 33.33 and 33.33 in earlier
                    // periods gives 33.34.
                    BigDecimal newBSubCost = anRowSubActCost.subtract(beforeTotalAEleCost);
                    BigDecimal anSubUnitActCost = anRow.getBigDecimal(rowMeta.getFieldIndex("sub_unitactualcost"));
                    // 生成当前单据成本更新参数， 1、成本金额 2、单位金额 3、成本费用明细记录id
                    detailParams.add(new Object[]{newBSubCost, anSubUnitActCost, bDetailId});

                    // 对记录行金额按费用类型累计分组
                    BigDecimal tmpSumCost = bSubTypeSumCostMap.computeIfAbsent(subType, k -> BigDecimal.ZERO);
                    bSubTypeSumCostMap.put(subType, tmpSumCost.add(newBSubCost));

                    // 对记录行金额的单位金额按费用类型累计分组
                    BigDecimal tmpUnitCost = bSubTypeUnitCostMap.computeIfAbsent(subType, k -> BigDecimal.ZERO);
                    bSubTypeUnitCostMap.put(subType, tmpUnitCost.add(anSubUnitActCost));
                }
                // Unlike the A entries, B entries do not feed the period totals, so one B entry
                // never reduces another.
                sumEleCost2Entry(entryParams, bEntryId, bDtlRows, bSubTypeSumCostMap, bSubTypeUnitCostMap, rowMeta);
            }
        }

        // This path executes its own local parameter lists and never touches paramList,
        // costDetailParamList or childEntryIdSet.
        if (!entryParams.isEmpty()) {
            // 更新成本记录总额
            String entrySql = "update t_cal_calcostrecordentry set factualcost=?,funitactualcost=?,fmaterialcost=?,funitmaterialcost=?" +
                    ",ffee=?,funitfee=?,fprocesscost=?,funitprocesscost=?,fmanufacturecost=?,funitmanufacturecost=?,fresource=?,funitresource=? where fentryid = ?";
            // The entry totals are replaced outright, so repeating the call with the same data
            // gives the same result.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), entrySql, entryParams);
        }

        if (!detailParams.isEmpty()) {
            // 更新成本记录费用明细行
            String detailSql = "update t_cal_costrecord_detail set factualcost = ?,funitactualcost = ? where FDetailID = ?";
            // Each detail row's amount and unit cost are replaced outright by the values computed
            // above.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailSql, detailParams);
        }

    }

    /**
     * Turns the per-type sums of one entry into a single update row. The value order must follow
     * the entry update statement: 001 goes to material, 002 to fee, 005 to process, 003 to
     * manufacture, 004 to resource, and the entry id comes last.
     */
    private void sumEleCost2Entry(List<Object[]> entryParams, Long entryId, List<RowX> dtlRows,
                                           Map<String, BigDecimal> subTypeSumCostMap, Map<String, BigDecimal> subTypeUnitCostMap,
                                           RowMeta rowMeta ) {
        BigDecimal matSubCostSum  = subTypeSumCostMap.get("001");
        // A type with no detail rows counts as zero, both here and for each type below.
        matSubCostSum = matSubCostSum == null ? BigDecimal.ZERO : matSubCostSum;

        BigDecimal unitMatSubCostSum = subTypeUnitCostMap.get("001");
        unitMatSubCostSum = unitMatSubCostSum == null ? BigDecimal.ZERO : unitMatSubCostSum;

        BigDecimal feeSubCostSum  = subTypeSumCostMap.get("002");
        feeSubCostSum = feeSubCostSum == null ? BigDecimal.ZERO : feeSubCostSum;

        BigDecimal unitFeeSubCostSum = subTypeUnitCostMap.get("002");
        unitFeeSubCostSum = unitFeeSubCostSum == null ? BigDecimal.ZERO : unitFeeSubCostSum;

        BigDecimal manSubCostSum  = subTypeSumCostMap.get("003");
        manSubCostSum = manSubCostSum == null ? BigDecimal.ZERO : manSubCostSum;

        BigDecimal unitManSubCostSum = subTypeUnitCostMap.get("003");
        unitManSubCostSum = unitManSubCostSum == null ? BigDecimal.ZERO : unitManSubCostSum;

        BigDecimal resSubCostSum  = subTypeSumCostMap.get("004");
        resSubCostSum = resSubCostSum == null ? BigDecimal.ZERO : resSubCostSum;

        BigDecimal unitResSubCostSum = subTypeUnitCostMap.get("004");
        unitResSubCostSum = unitResSubCostSum == null ? BigDecimal.ZERO : unitResSubCostSum;

        BigDecimal proSubCostSum = subTypeSumCostMap.get("005");
        proSubCostSum = proSubCostSum == null ? BigDecimal.ZERO : proSubCostSum;

        BigDecimal unitProSubCostSum = subTypeUnitCostMap.get("005");
        unitProSubCostSum = unitProSubCostSum == null ? BigDecimal.ZERO : unitProSubCostSum;

        // The actual cost is the sum of the five typed totals. Detail amounts whose type is
        // outside these codes are left out.
        BigDecimal actualCost = matSubCostSum.add(feeSubCostSum).add(manSubCostSum)
                .add(resSubCostSum).add(proSubCostSum);

        // Quantity is taken from the first detail row, since all detail rows of one entry carry
        // the entry's base quantity. Unit cost keeps 10 decimal places. Example: 10.00 / 3 =
        // 3.3333333333. With zero quantity it is the sum of the unit costs by type.
        BigDecimal baseQty = dtlRows.get(0).getBigDecimal(rowMeta.getFieldIndex("baseqty"));
        // Uses the unit-cost sums when the quantity is zero, and otherwise the total divided by
        // the quantity.
        BigDecimal unitActCost = baseQty.compareTo(BigDecimal.ZERO) == 0 ? unitMatSubCostSum.add(unitFeeSubCostSum).add(unitManSubCostSum).add(unitResSubCostSum).add(unitProSubCostSum)
                : actualCost.divide(baseQty, CommonConstant.DEFAULT_PRICEPRECISION, RoundingMode.HALF_UP);
        entryParams.add(new Object[]{actualCost, unitActCost,
                matSubCostSum, unitMatSubCostSum,
                feeSubCostSum, unitFeeSubCostSum,
                proSubCostSum, unitProSubCostSum,
                manSubCostSum, unitManSubCostSum,
                resSubCostSum, unitResSubCostSum, entryId
        });
    }

    /**
     * 处理子级单的成本金额处理
     */
    private void handleChildNode(CostRecordChildNode node,String isExpOption) {
        // Skips a node whose ancestor row was not found, because buildTrees sets the bill only
        // when an entry id equals the ancestor id. A node with neither A nor B children is skipped
        // as well.
        if (node == null || node.getBill() == null) {
            return;
        }
        List<DynamicObject> childBillAList = node.getBillAList();
        List<DynamicObject> childBillBList = node.getBillBList();
        if (childBillAList.isEmpty() && childBillBList.isEmpty()) {
            return;
        }
        // The ancestor row supplies the amount precision, total cost, unit cost, cost type,
        // material and write-off end period used for all children of this node.
        DynamicObject fatherBill = node.getBill();
        int amtPrecision = fatherBill.getInt("localcurrency.amtprecision");
        int pricePrecision = CommonConstant.DEFAULT_PRICEPRECISION;
        // 获取父级成本
        BigDecimal fatherActualcost = fatherBill.getBigDecimal("entry.actualcost");
        BigDecimal fatherUnitactualcost = fatherBill.getBigDecimal("entry.unitactualcost");
        // 获取父级记录的成本类型
        long costTypeId = fatherBill.getLong("costaccount.costtype");
        // 获取父级记录的物料
        long materialId = fatherBill.getLong("entry.material");
        // 获取父级记录的费用类型
        long elementId = defaultElementIds[0];
        // 根据type_materialId从缓存中获取的elementIds[]
        Long[] elementIds = costTypeMaterialMap.get(costTypeId + "|" + materialId);
        Long writeOffEndPeriod = fatherBill.getLong("writeoffendperiod");
        if (isCostRecordDetail && elementIds != null) {
            elementId = elementIds[0];
        }
        // 重新计算每行成本金额
        // 先算A
        if (!childBillAList.isEmpty()) {
            int i = 0;
            BigDecimal totalActualCostA = BigDecimal.ZERO;
            for (DynamicObject childBillA : childBillAList) {
                // The last element of the list takes the residue, so the result depends on the
                // order in which buildTrees collected the A rows.
                boolean isLastA = i == childBillAList.size() - 1;
                BigDecimal actualCostA = BigDecimal.ZERO;
                if (childBillA != null) {
                    BigDecimal feeA = childBillA.getBigDecimal("entry.fee");
                    BigDecimal processcostA = childBillA.getBigDecimal("entry.processcost");
                    BigDecimal resourceA = childBillA.getBigDecimal("entry.resource");
                    BigDecimal manufactureCostA = childBillA.getBigDecimal("entry.manufacturecost");
                    BigDecimal baseQtyA = childBillA.getBigDecimal("entry.baseqty");
                    BigDecimal oldActualCostA = childBillA.getBigDecimal("entry.actualcost");
                    // A，如果所有费用都为0则全部金额算到材料上，如果任1费用不为0则用金额减去费用计算材料金额
                    BigDecimal materialCostA = BigDecimal.ZERO;
                    BigDecimal unitMaterialCostA = BigDecimal.ZERO;
                    // With a write-off end period, the last A entry is the ancestor total minus
                    // the earlier A amounts. Example: total 10.00 at unit 3.3333333333 over three
                    // A entries of quantity 1 gives 3.33, 3.33, 3.34.
                    if (isLastA && writeOffEndPeriod != null && writeOffEndPeriod != 0) {
                        // 最后一行用父级总额倒扣前面各行的金额
                        actualCostA = fatherActualcost.subtract(totalActualCostA);
                    } else {
                        // The rounding uses the ancestor's amount precision, not the child's.
                        actualCostA = fatherUnitactualcost.multiply(baseQtyA).setScale(amtPrecision, RoundingMode.HALF_UP);
                    }
                    // Fee, process, resource and manufacture amounts keep their stored values, so
                    // any change to the actual cost lands entirely on the material cost.
                    materialCostA = actualCostA.subtract(feeA).subtract(processcostA).subtract(resourceA).subtract(manufactureCostA);
                    // When all four other parts are zero, the unit material cost is the ancestor
                    // unit cost and no division by quantity is done. Otherwise it is material cost
                    // divided by quantity at 10 places, or kept as stored when the quantity is zero.
                    if (feeA.compareTo(BigDecimal.ZERO) == 0 && processcostA.compareTo(BigDecimal.ZERO) == 0 && resourceA.compareTo(BigDecimal.ZERO) == 0 && manufactureCostA.compareTo(BigDecimal.ZERO) == 0) {
                        unitMaterialCostA = fatherUnitactualcost;
                    } else if (baseQtyA.compareTo(BigDecimal.ZERO) == 0) {
                        unitMaterialCostA = childBillA.getBigDecimal("entry.unitmaterialcost");
                    } else {
                        unitMaterialCostA = materialCostA.divide(baseQtyA, pricePrecision, RoundingMode.HALF_UP);
                    }
                    // The extra EXPBILL value sits before the entry id to match the fcostsrc
                    // placeholder that getUpdateSql adds.
                    if (CostSrcEnum.EXPBILL.getValue().equals(isExpOption)) {
                        paramList.add(new Object[]{actualCostA, fatherUnitactualcost, materialCostA, unitMaterialCostA, CostSrcEnum.EXPBILL.getValue(), childBillA.get("entry.id")});
                    } else {
                        paramList.add(new Object[]{actualCostA, fatherUnitactualcost, materialCostA, unitMaterialCostA, childBillA.get("entry.id")});
                    }
                    // 成本费用差额输入费用明细子表
                    costDetailParamList.add(new Object[]{actualCostA.subtract(oldActualCostA), childBillA.get("entry.id"), elementId});
                    // The entry is queued for the unit-cost recompute. The new amounts are also
                    // set back on the A object below, because the B loop reads entry.actualcost
                    // from these same objects and would otherwise use the old A amounts.
                    childEntryIdSet.add(childBillA.getLong("entry.id"));

                    // 赋值到实体
                    childBillA.set("entry.actualcost", actualCostA);
                    childBillA.set("entry.unitactualcost", fatherUnitactualcost);
                    childBillA.set("entry.materialcost", materialCostA);
                    childBillA.set("entry.unitmaterialcost", unitMaterialCostA);
                    // The running total, including the current entry, is what the last A entry
                    // subtracts from the ancestor total.
                    totalActualCostA = totalActualCostA.add(actualCostA);
                }
                i++;
            }
        }
        // 再算B
        if (!childBillBList.isEmpty()) {
            // Each B entry is computed on its own against the already updated A amounts. B entries
            // never subtract one another.
            for (DynamicObject childBillB : childBillBList) {
                if (childBillB != null) {
                    // 只累计核销期间不大于B的核销期间的A的金额
                    long writeOffPeriodB = childBillB.getLong("writeoffperiod");
                    BigDecimal oldActualCostB = childBillB.getBigDecimal("entry.actualcost");
                    BigDecimal totalActualCostA = BigDecimal.ZERO;
                    for (DynamicObject childBillA : childBillAList) {
                        long writeOffPeriodA = childBillA.getLong("writeoffperiod");
                        // A entries in later periods are excluded. Example: ancestor 100.00, A
                        // amounts 30.00 in an earlier period and 20.00 in a later one, with B in
                        // the middle period, gives B 70.00.
                        if (writeOffPeriodA > writeOffPeriodB) {
                            continue;
                        }
                        totalActualCostA = totalActualCostA.add(childBillA.getBigDecimal("entry.actualcost"));
                    }
                    // 父级成本减去对应期间A的总额
                    BigDecimal actualCostB = fatherActualcost.subtract(totalActualCostA);
                    // B的基本数量
                    BigDecimal baseQtyB = childBillB.getBigDecimal("entry.baseqty");
                    // B的各费用
                    BigDecimal feeB = childBillB.getBigDecimal("entry.fee");
                    BigDecimal processcostB = childBillB.getBigDecimal("entry.processcost");
                    BigDecimal resourceB = childBillB.getBigDecimal("entry.resource");
                    BigDecimal manufactureCostB = childBillB.getBigDecimal("entry.manufacturecost");
                    // Material cost absorbs the difference here as well, with the other four parts
                    // kept as stored.
                    BigDecimal materialCostB = actualCostB.subtract(feeB).subtract(processcostB).subtract(resourceB).subtract(manufactureCostB);
                    BigDecimal unitMaterialCostB = BigDecimal.ZERO;

                    // The unit material cost follows the same three cases as for A entries: the
                    // ancestor unit cost, the stored value when the quantity is zero, or material
                    // cost divided by quantity.
                    if (feeB.compareTo(BigDecimal.ZERO) == 0 && processcostB.compareTo(BigDecimal.ZERO) == 0 && resourceB.compareTo(BigDecimal.ZERO) == 0 && manufactureCostB.compareTo(BigDecimal.ZERO) == 0) {
                        unitMaterialCostB = fatherUnitactualcost;
                    } else if (baseQtyB.compareTo(BigDecimal.ZERO) == 0) {
                        unitMaterialCostB = childBillB.getBigDecimal("entry.unitmaterialcost");
                    } else {
                        unitMaterialCostB = materialCostB.divide(baseQtyB, pricePrecision, RoundingMode.HALF_UP);
                    }
                    // The parameter layout matches the A rows, so both kinds of entry share one
                    // batch statement.
                    if (CostSrcEnum.EXPBILL.getValue().equals(isExpOption)) {
                        paramList.add(new Object[]{actualCostB, fatherUnitactualcost, materialCostB, unitMaterialCostB, CostSrcEnum.EXPBILL.getValue(), childBillB.get("entry.id")});
                    } else {
                        paramList.add(new Object[]{actualCostB, fatherUnitactualcost, materialCostB, unitMaterialCostB, childBillB.get("entry.id")});
                    }
                    // The difference between the new and old B amount is added to the detail row
                    // of the chosen element.
                    costDetailParamList.add(new Object[]{actualCostB.subtract(oldActualCostB), childBillB.get("entry.id"), elementId});
                    // The entry id goes into the set so that calculateDetailUnitActual later
                    // recomputes this entry's detail unit cost.
                    childEntryIdSet.add(childBillB.getLong("entry.id"));
                    // 赋值到实体
                    childBillB.set("entry.actualcost", actualCostB);
                    childBillB.set("entry.unitactualcost", fatherUnitactualcost);
                    childBillB.set("entry.materialcost", materialCostB);
                    childBillB.set("entry.unitmaterialcost", unitMaterialCostB);
                }
            }
        }
    }

    /**
     * 关联父级ID
     */
    private List<CostRecordChildNode> buildTrees(List<Long> entryIdSet) {
        // Loads every entry row whose ancestor is in the list, the ancestors' own rows included,
        // so that each group holds both the ancestor row and its children.
        QFilter q = new QFilter("entry.ancestorentryid", "in", entryIdSet);
        Map<Long, List<DynamicObject>> treeMap = new HashMap<>();
        List<CostRecordChildNode> nodeList = new ArrayList<>(16);
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_costrecord", "writeoffendperiod,costaccount.costtype,writeoffperiod,writeoffstatus,ischargeoff,ischargeoffed,localcurrency.amtprecision,entry.fatherentryid,entry.ancestorentryid,entry.material,entry.id,entry.fee,entry.resource,entry.actualcost,entry.unitactualcost,entry.manufacturecost,entry.processcost,entry.baseqty,entry.materialcost,entry.unitmaterialcost,entry.costpricesource as costpricesource",
                q.toArray());
        for (DynamicObject info : coll) {
            long ancestorentryid = info.getLong("entry.ancestorentryid");
            // Groups the rows by ancestor entry id, keeping them in query order within each group.
            // handleChildNode relies on this order to pick the last A.
            List<DynamicObject> billList = treeMap.get(ancestorentryid);
            if (billList != null) {
                billList.add(info);
            } else {
                billList = new ArrayList<>();
                billList.add(info);
                treeMap.put(ancestorentryid, billList);
            }
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : treeMap.entrySet()) {
            CostRecordChildNode rootNode = new CostRecordChildNode();
            long ancestorentryid = entry.getKey();
            List<DynamicObject> list = entry.getValue();
            for (DynamicObject bill : list) {
                // The row whose entry id equals the group key becomes the node's bill. Rows with a
                // status other than A or B are not attached.
                if (bill.getLong("entry.id") == ancestorentryid) {
                    rootNode.setBill(bill);
                    continue;
                } else if ("A".equals(bill.getString("writeoffstatus"))) {
                    rootNode.addBillA(bill);
                }  else if ("B".equals(bill.getString("writeoffstatus"))) {
                    rootNode.addBillB(bill);
                }
            }
            // One node is built per ancestor found, including nodes without an ancestor row, which
            // handleChildNode then skips.
            nodeList.add(rootNode);
        }
        return nodeList;
    }

    /**
     * 费用明细更新sql
     */
    private String getCostRecordDetailSql() {
        // Adds the amount instead of replacing it, and matches on both the entry and the
        // sub-element. A detail row with any other sub-element is left unchanged.
        return " update t_cal_costrecord_detail set factualcost = factualcost + ? where fentryid = ? and fcostsubelementid = ?";
    }

    /**
     * 更新下层单据成本、材料成本的金额与单位金额
     */
    private String getUpdateSql(boolean isExpOption) {
        // The placeholder order is actual, unit actual, material, unit material, optionally cost
        // source, then entry id. Both handleChildNode parameter layouts follow this order.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cal_calcostrecordentry set ");
        sql.append(" factualcost = ? ,funitactualcost = ?, ");
        sql.append(" fmaterialcost = ?,funitmaterialcost= ? ");
        if (isExpOption) {
            sql.append(" ,fcostsrc = ?");
        }
        sql.append(" where fentryid = ?");
        return sql.toString();
    }

    /**
     * 根据更新后费用明细的总金额，更新其单位成本
     */
    private void calculateDetailUnitActual(Set<Long> entryIdSet) {


        // Full objects are loaded, rather than queried, so the changed unit cost can be persisted
        // through SaveServiceHelper.
        DynamicObject[] costDetailArray = BusinessDataServiceHelper.load("cal_costrecord_detail", "id,entryid," +
                "costsubelement,actualcost,unitactualcost,costsubelement.id,baseqty,standardcost,unitstandardcost,currency.priceprecision",
                new QFilter("entryid", "in", entryIdSet).toArray());

        // With no detail rows found, nothing is saved.
        if (costDetailArray != null && costDetailArray.length > 0) {

            for (DynamicObject costDetail : costDetailArray) {
                BigDecimal actualcost = costDetail.getBigDecimal("actualcost");
                BigDecimal baseqty = costDetail.getBigDecimal("baseqty");
                //如果基本数量不为0， 单位成本 = 总额/数量。 如果为0 单位成本保持不变
                if (baseqty.compareTo(BigDecimal.ZERO) != 0) {
                    // Example: actual cost 10.00 over quantity 3 gives 3.3333333333 at the default
                    // price precision.
                    BigDecimal unitActualcost = actualcost.divide(baseqty, CommonConstant.DEFAULT_PRICEPRECISION, RoundingMode.HALF_UP);
                    costDetail.set("unitactualcost", unitActualcost);
                }
            }

            // Saves every loaded detail row, including those whose quantity was zero and whose
            // unit cost was left unchanged.
            SaveServiceHelper.save(costDetailArray);
        }
    }

    /**
     * 获取业务实体为入库类单据的分录Id
     */
    private Set<Long> getInEntryIds(Set<Long> entryIdSet) {
        Set<Long> inEntryIds = new HashSet<>(16);
        // Adds "im_purinbill" to the entity numbers read from the "ominbiztype" setting. The
        // result is the inbound set used to filter on bizentityobject.
        Set<String> inBillEntity = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
        inBillEntity.add("im_purinbill");
        QFilter entryIdfilter = new QFilter("entry.id", "in", entryIdSet);
        entryIdfilter.and("bizentityobject", "in", inBillEntity);
        // Returns only those ids among the given ones whose record has a business entity in that
        // set. Order does not matter here, so no sort is passed.
        DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "entry.id as entryid", entryIdfilter.toArray(), null);
        for (Row row : costRecordDs) {
            inEntryIds.add(row.getLong("entryid"));
        }
        return inEntryIds;
    }

}
