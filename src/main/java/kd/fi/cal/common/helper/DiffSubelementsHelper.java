/*
 * Keeps the per-cost-subelement detail rows of costing documents consistent. It fills in missing
 * subelement rows and removes rows whose amounts are all zero, except the default material
 * subelement. Filling works on cost record detail rows in the database, on adjustment detail
 * inserts, and on cost record bills held in memory. Removal runs as database deletes for cost
 * records, initial bills and adjustment bills, and as in-memory removal for adjustment,
 * standard-cost-difference and initial bills and for adjustment parameter maps. The build and
 * convert methods turn raw parameter arrays or pricing results into entry-to-subelement maps or
 * [entryId, subelementId] arrays, which feed completeCostRecordSubentry or
 * completeCostRecordSubentryDyc. Most public methods do nothing unless isEnableDiffSubParam is
 * true, while removeDisableSubEntry4CostAdjOrInitBill runs only when it is false. The last methods
 * are form-event helpers for sub-entry rows.
 */
package kd.fi.cal.common.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.BatchExcuteHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本项细项分录的补全与零值细项的删除
 */
public class DiffSubelementsHelper {

    /**
     * 将明细参数中缺失的细项明细补充完整
     *
     * @param detailParams 明细参数
     * @param entryidIndex 明细参数中,成本记录单分录属性值所在的位置
     * @param subelementidIndex 明细参数中, 成本项属性值所在的位置
     */
    public static void completeCostRecordSubentry(List<Object[]> detailParams, int entryidIndex, int subelementidIndex) {
        // Passing null cost indexes turns off zero filtering, so every parameter row asks for its
        // subelement.
        completeCostRecordSubentry(detailParams, entryidIndex, subelementidIndex, null);
    }

    /**
     * Groups the wanted subelements by entry id and reads the existing cal_costrecord_detail rows
     * of those entries. It drops the subelements that already exist, then saves a new zero-cost
     * detail row for each one still missing. Example: entry 10 has rows seq 1 and 2 for
     * subelements A and B, and the params ask for A and C; only C is missing, so one row with seq
     * 3 is saved. The values at entryidIndex and subelementidIndex must be Long, and the values at
     * costIndexs must be BigDecimal or null.
     */
    public static void completeCostRecordSubentry(List<Object[]> detailParams, int entryidIndex, int subelementidIndex, int[] costIndexs) {
        if (!isEnableDiffSubParam()) {
            // 未开启成本项明细压缩时，不自动补全成本项
            return;
        }
        Map<Long, Set<Long>> needCompleteEntryId2SubelementIdsMap = new HashMap<>(4);
        for (Object[] detailParam : detailParams) {
            Long entryId = (Long)detailParam[entryidIndex];
            Long subelementId = (Long)detailParam[subelementidIndex];

            // A null or empty costIndexs skips this block, so the row is always counted.
            if (costIndexs != null && costIndexs.length > 0) {
                // A row is skipped only when every listed cost value is zero, with null treated as
                // zero. Example: costs [0, null, 5] keep the row because 5 is non-zero.
                boolean unitCostOrCostZero = true;
                for (int unitCostOrCostIndex : costIndexs) {
                    Object unitCostOrCostObj = detailParam[unitCostOrCostIndex];
                    unitCostOrCostObj = unitCostOrCostObj == null ? BigDecimal.ZERO : unitCostOrCostObj;
                    BigDecimal unitCostOrCost = (BigDecimal)unitCostOrCostObj;
                    if (unitCostOrCost.compareTo(BigDecimal.ZERO) != 0) {
                        unitCostOrCostZero = false;
                        break;
                    }
                }
                if (unitCostOrCostZero) {
                    continue;
                }
            }


            // The HashSet drops duplicates, so the same subelement listed twice for one entry
            // yields one new row.
            Set<Long> subelementIds = needCompleteEntryId2SubelementIdsMap.computeIfAbsent(entryId, k -> new HashSet<>(4));
            subelementIds.add(subelementId);
        }

        // 没有需要补全的分录
        if (needCompleteEntryId2SubelementIdsMap.isEmpty()) {
            return;
        }

        DataSet detailDataSet = null;
        // With 4000 or more entry ids, the id list is split into chunks of 4000, each read by its
        // own OrmInput, and Algo merges them into one DataSet. Example: 9000 ids give three inputs
        // of 4000, 4000 and 1000. Fewer ids use one plain query.
        if (needCompleteEntryId2SubelementIdsMap.size() >= 4000) {
            List<Input> detailInputs = new ArrayList<>(4);
            Lists.partition(Arrays.asList(needCompleteEntryId2SubelementIdsMap.keySet().toArray()), 4000).forEach(list -> {
                QFilter filter = new QFilter("entryid", "in", list);
                detailInputs.add(new OrmInput("cal_costrecord_detail", "cal_costrecord_detail",
                    "id,entryid,costsubelement,seqnum,material,currency,baseunit,baseqty", filter.toArray()));
            });
            detailDataSet = Algo.create("cal_costrecord_detail").createDataSet(detailInputs.toArray(new Input[0]));
        } else {
            QFilter filter = new QFilter("entryid", "in", needCompleteEntryId2SubelementIdsMap.keySet());
            detailDataSet =
                QueryServiceHelper.queryDataSet("cal_costrecord_detail", "cal_costrecord_detail",
                    "id,entryid,costsubelement,seqnum,material,currency,baseunit,baseqty", filter.toArray(), null);
        }


        // 每个分录的seq最大的值
        Map<Long, Integer> entryid2MaxSeqMap = new HashMap<>(4);
        // 每个分录的物料
        Map<Long, Long> entryid2MaterialIdMap = new HashMap<>(4);
        // 每个分录的币种
        Map<Long, Long> entryid2CurrencyIdMap = new HashMap<>(4);
        // 每个分录的基本单位
        Map<Long, Long> entryid2BaseUnitIdMap = new HashMap<>(4);
        // 每个分录的基本数量
        Map<Long, BigDecimal> entryid2BaseQtyMap = new HashMap<>(4);
        // 抽出不需要新增细项的分录,以及缺失细项的分录的成本项
        for (Row row : detailDataSet) {
            // Every existing detail row of the queried entries passes here, including entries
            // already removed from the map, so that their attributes and max seq are still
            // recorded.
            Long fentryid = row.getLong("entryid");
            Long fcostsubelementid = row.getLong("costsubelement");
            Integer fseq = row.getInteger("seqnum");
            Long fmaterialid = row.getLong("material");
            Long fcurrencyid = row.getLong("currency");
            Long fbaseunitid = row.getLong("baseunit");
            BigDecimal fbaseqty = row.getBigDecimal("baseqty");

            // 当前分录最大的seq
            Integer maxSeq = entryid2MaxSeqMap.get(fentryid);
            if (maxSeq == null || (maxSeq != null && fseq > maxSeq)) {
                entryid2MaxSeqMap.put(fentryid, fseq);
            }

            // Material, currency, base unit and base quantity are overwritten by each row of the
            // entry, so the last row read supplies the values copied onto new rows.
            entryid2MaterialIdMap.put(fentryid, fmaterialid);

            entryid2CurrencyIdMap.put(fentryid, fcurrencyid);

            entryid2BaseUnitIdMap.put(fentryid, fbaseunitid);

            entryid2BaseQtyMap.put(fentryid, fbaseqty);

            // Entries whose requested subelements were all found earlier are no longer in the map
            // and need no further work.
            Set<Long> subelementIds = needCompleteEntryId2SubelementIdsMap.get(fentryid);
            if (subelementIds == null) {
                continue;
            }
            // 已存在的成本项无需补全
            subelementIds.remove(fcostsubelementid);
            // Once every requested subelement of an entry is found, the entry is removed, so the
            // empty check below can end the method early.
            if (subelementIds.isEmpty()) {
                needCompleteEntryId2SubelementIdsMap.remove(fentryid);
            }
        }

        // 全部的分录,细项都是全的
        if (needCompleteEntryId2SubelementIdsMap.isEmpty()) {
            return;
        }

        // 需要新增细项明细
        List<DynamicObject> detailInfos = new ArrayList<>(4);
        // Gives each new row its element from the map returned for an empty set. A subelement
        // missing from that map leaves costelement null.
        Map<Long, Long> subelement2elementIdMap = CostElementHelper.getCostElementBySub(Collections.emptySet());
        for (Map.Entry<Long, Set<Long>> entry : needCompleteEntryId2SubelementIdsMap.entrySet()) {
            Long entryId = entry.getKey();
            Set<Long> subelementIds = entry.getValue();

            // 当前分录,最大的成本项seqnum
            Integer seq = entryid2MaxSeqMap.get(entryId);
            // An entry with no existing detail row has no max seq and gets no new rows, so only
            // entries that already have at least one detail row are completed.
            if (seq == null) {
                continue;
            }
            // 为当前分录新增数据
            for (Long subelementId : subelementIds) {
                // Numbers continue from the entry's max seq in HashSet iteration order. Example:
                // max seq 2 and two missing subelements give seq 3 and 4.
                seq = seq + 1;

                DynamicObject detailInfo = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_detail");
                detailInfo.set("seqnum", seq);
                detailInfo.set("entryid", entryId);
                detailInfo.set("costelement", subelement2elementIdMap.get(subelementId));
                detailInfo.set("costsubelement", subelementId);

                detailInfo.set("material", entryid2MaterialIdMap.get(entryId));
                detailInfo.set("baseunit", entryid2BaseUnitIdMap.get(entryId));
                detailInfo.set("baseqty", entryid2BaseQtyMap.get(entryId));

                // New rows carry zero standard and actual costs, so adding them does not change
                // any totals.
                detailInfo.set("unitstandardcost", BigDecimal.ZERO);
                detailInfo.set("standardcost", BigDecimal.ZERO);
                detailInfo.set("unitactualcost", BigDecimal.ZERO);
                detailInfo.set("actualcost", BigDecimal.ZERO);

                detailInfo.set("currency", entryid2CurrencyIdMap.get(entryId));
                detailInfos.add(detailInfo);

                // Saves and clears every 1000 new objects to bound each save call; the remainder
                // is saved after the loop.
                if (detailInfos.size() >= 1000) {
                    SaveServiceHelper.save(detailInfos.toArray(new DynamicObject[0]));
                    detailInfos.clear();
                }
            }
        }

        if (!detailInfos.isEmpty()) {
            SaveServiceHelper.save(detailInfos.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 成本调整时，写入分录的成本项明细
     * @param paramList 分录明细参数（调整金额、分录id、成本项id、成本要素id）
     * @param entryid2MaterialIdMap 分录id对应的物料id
     * @param entryid2CurrencyIdMap 分录id对应的币别id
     */
    public static void insertCostElements4CostAdjust(List<Object[]> paramList, Map<Long, Long> entryid2MaterialIdMap, Map<Long, Long> entryid2CurrencyIdMap) {
        // Each element of paramList is [adjustAmt, entryId, subelementId, elementId] with types
        // BigDecimal, Long, Long and Long. The rows are written with one batch SQL insert into
        // t_cal_costadjust_detail, each with a fresh id from the IDGenerator.
        if (!isEnableDiffSubParam()) {
            return;
        }
        List<Object[]> insertParams = new ArrayList<>(4);
        IDGenerator idGenerator = new IDGenerator("t_cal_costadjust_detail");

        Map<Long, Integer> entryid2MaxSeqMap = new HashMap<>(4);
        Set<Long> allEntryIds = new HashSet<>(4);
        Set<Long> containsMatSubEntryIds = new HashSet<>(4);
        for (Object[] objects : paramList) {
            BigDecimal adjustAmt = (BigDecimal) objects[0];
            Long entryid = (Long) objects[1];
            Long subElementId = (Long) objects[2];
            Long elementId = (Long) objects[3];
            allEntryIds.add(entryid);

            // An entry is marked as having the default material subelement whatever its amount,
            // because that row is never skipped below.
            if (subElementId.compareTo(CostElementHelper.getDefaultMatSubElementId()) == 0) {
                containsMatSubEntryIds.add(entryid);
            }

            // Zero-amount rows are dropped unless they are for the default material subelement.
            // Example: amounts 0 for subelement X and 0 for the default subelement insert only the
            // default row.
            if (adjustAmt.compareTo(BigDecimal.ZERO) == 0 && subElementId.compareTo(CostElementHelper.getDefaultMatSubElementId()) != 0) {
                continue;
            }

            Integer seq = entryid2MaxSeqMap.get(entryid);
            if(seq == null){
                seq = 1;
                entryid2MaxSeqMap.put(entryid, seq);
            }else {
                seq = seq + 1;
                entryid2MaxSeqMap.put(entryid, seq);
            }

            // Material and currency come from the caller's maps; an entry missing from a map gets
            // a null column.
            Long materialId = entryid2MaterialIdMap.get(entryid);
            Long currencyId = entryid2CurrencyIdMap.get(entryid);
            insertParams.add(new Object[] {idGenerator.getId(),  entryid, elementId,
                    subElementId, materialId, adjustAmt, currencyId});
        }

        // 不含默认物料成本项的分录，补一行金额为零的明细
        allEntryIds.removeAll(containsMatSubEntryIds);
        for (Long entryid : allEntryIds) {
            Long materialId = entryid2MaterialIdMap.get(entryid);
            Long currencyId = entryid2CurrencyIdMap.get(entryid);
            insertParams.add(new Object[] {idGenerator.getId(), entryid, CommonConstant.DEFAULT_MATERIAL_COSTELEMENT,
                    CommonConstant.DEFAULT_MATERIAL_SUBCOSTELEMENT, materialId, BigDecimal.ZERO, currencyId});
        }

    // The placeholder order must match the arrays built above: id, entry, element, subelement,
    // material, amount, currency.
    DB.executeBatch(CommonUtils.getCalDBRouteKey(), "insert into t_cal_costadjust_detail(fdetailid,fentryid,fcostelementid,fcostsubelementid,fmaterialid,fadjustamt,fcurrencyid) values(?,?,?,?,?,?,?)", insertParams);
    }

    /**
     * 将单据中缺失的细项明细补充完整
     *
     * @param costRecDycs 成本记录单
     * @param entryIdSubEleIdsMap 需要补充的分录-成本项
     */
    public static void completeCostRecordSubentryDyc(Collection<DynamicObject> costRecDycs,
                                                     Map<Long, Set<Long>> entryIdSubEleIdsMap) {
        // Adds the missing subelement rows to the bills in memory, with nothing saved here. The
        // map gives, per entry id, the subelements each entry must have.
        if (!isEnableDiffSubParam()) {
            // 未开启成本项明细压缩时，不自动补全成本项
            return;
        }
        if (entryIdSubEleIdsMap.isEmpty()) {
            return;
        }
        Set<Long> allSubEleIds = new HashSet<>(16);
        for (Set<Long> subEleIds : entryIdSubEleIdsMap.values()) {
            allSubEleIds.addAll(subEleIds);
        }
        // Looks up the elements of all requested subelements at once, then loads the subelement
        // and element objects from cache so that each new row gets both the object and its id.
        Map<Long, Long> subEleEleMap = CostElementHelper.getCostElementBySub(allSubEleIds);
        Map<Object, DynamicObject> subEleIdDycMap =
            BusinessDataServiceHelper.loadFromCache(subEleEleMap.keySet().toArray(), "cad_subelement");
        Map<Object, DynamicObject> eleIdDycMap =
            BusinessDataServiceHelper.loadFromCache(subEleEleMap.values().toArray(), "cad_element");
        for (DynamicObject costRecDyc : costRecDycs) {
            DynamicObjectCollection entryDycs = costRecDyc.getDynamicObjectCollection("entry");
            for (DynamicObject entryDyc : entryDycs) {
                DynamicObjectCollection subDycs = entryDyc.getDynamicObjectCollection("subentrycostelement");
                // Collects the subelement ids the entry already holds in subentrycostelement, so
                // existing rows are never duplicated.
                Set<Long> hasSubEleIds = new HashSet<>(16);
                for (DynamicObject subDyc : subDycs) {
                    hasSubEleIds.add(CommonUtils.getBaseId(subDyc, "costsubelement"));
                }
                long entryId = entryDyc.getLong("id");
                Set<Long> subEleIds = entryIdSubEleIdsMap.get(entryId);
                // Entries absent from the map are left unchanged.
                subEleIds = subEleIds == null ? Collections.emptySet() : subEleIds;
                for (Long subEleId : subEleIds) {
                    if (hasSubEleIds.contains(subEleId)) {
                        continue;
                    }
                    // 缺失细项,新增
                    DynamicObject newSubDyc = subDycs.addNew();
                    Long eleId = subEleEleMap.get(subEleId);

                    // 获取默认属性
                    long localCurrencyId = costRecDyc.getLong("localcurrency_id");
                    Object localCurrencyDyc = costRecDyc.get("localcurrency");

                    long materialId = entryDyc.getLong("material_id");
                    Object materialDyc =  entryDyc.get("material");

                    long baseUnitId = entryDyc.getLong("baseunit_id");
                    Object  baseUnitDyc = entryDyc.get("baseunit");

                    BigDecimal baseQty = entryDyc.getBigDecimal("baseqty");

                    newSubDyc.set("sub_material",  materialDyc);
                    newSubDyc.set("sub_material_id", materialId);
                    newSubDyc.set("sub_baseunit", baseUnitDyc);
                    newSubDyc.set("sub_baseunit_id", baseUnitId);
                    newSubDyc.set("sub_currency", localCurrencyDyc);
                    newSubDyc.set("sub_currency_id", localCurrencyId);
                    newSubDyc.set("sub_baseqty", baseQty);

                    newSubDyc.set("costsubelement", subEleIdDycMap.get(subEleId));
                    newSubDyc.set("costsubelement_id", subEleId);

                    newSubDyc.set("costelement", eleIdDycMap.get(eleId));
                    newSubDyc.set("costelement_id", eleId);

                    // 新增的序号 默认序号递增
                    newSubDyc.set("seq", subDycs.size());
                }
            }
        }

    }

    /**
     * Reads the CAL_BAL_DATA_COMPRESSION database parameter; every guard in this class depends on
     * the boolean it returns.
     */
    public static Boolean isEnableDiffSubParam() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
    }

    /**
     * 根据参数列表，按分录ID构造每个分录需要补全的成本项
     * 单位成本或成本不全为零，或为默认物料成本项时才需要补全
     * @param actualParamList 参数列表
     * @param entryIdIndex 分录id在参数中的下标
     * @param subEleIdIndex 成本项id在参数中的下标
     * @param unitCostOrCostIndexes 单位成本和成本在参数中的下标
     * @return 分录id-成本项id集合
     */
    public static Map<Long, Set<Long>> buildEntryIdSubEleIdsMap(List<Object[]> actualParamList,
                                                                 int entryIdIndex, int subEleIdIndex, int[] unitCostOrCostIndexes) {
        // Collects, per entry, the subelements whose cost values at the given indexes are not all
        // zero, plus the default material subelement whatever its values. Example: with indexes
        // {2,3}, row [7, S, 0, 0] is left out when S is not the default, while [7, D, 0, 0] with D
        // the default is kept.
        if (!isEnableDiffSubParam()) {
            // 未开启成本项明细压缩时，不自动补全成本项
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> entryIdSubEleIdsMap = new HashMap<>(CommonConstant.INIT_SIZE);
        Long defaultMatSubElementId = CostElementHelper.getDefaultMatSubElementId();

        unitCostOrCostIndexes = unitCostOrCostIndexes == null ? new int[0] : unitCostOrCostIndexes;

        for (Object[] param : actualParamList) {
            Object entryId = param[entryIdIndex];
            Object subEle = param[subEleIdIndex];

            boolean unitCostOrCostZero = true;
            // With no cost indexes, no row is treated as all-zero, so every row is included.
            if (unitCostOrCostIndexes.length < 1) {
                unitCostOrCostZero = false;
            }
            for (int unitCostOrCostIndex : unitCostOrCostIndexes) {
                Object unitCostOrCostObj = param[unitCostOrCostIndex];
                unitCostOrCostObj = unitCostOrCostObj == null ? BigDecimal.ZERO : unitCostOrCostObj;
                BigDecimal unitCostOrCost = (BigDecimal)unitCostOrCostObj;
                if (unitCostOrCost.compareTo(BigDecimal.ZERO) != 0) {
                    unitCostOrCostZero = false;
                    break;
                }
            }

            // equals on the raw Object matches only when the value is a Long with the same value
            // as the default id.
            boolean isDefMatSubEleId = defaultMatSubElementId.equals(subEle);
            if (!unitCostOrCostZero || isDefMatSubEleId) {
                Set<Long> tmpSubEleIds = entryIdSubEleIdsMap.computeIfAbsent(((Long)entryId), k -> new HashSet<>(6));
                tmpSubEleIds.add((Long)subEle);
            }

        }
        return entryIdSubEleIdsMap;
    }

    /**
     * Works only for cost record entities and only while the parameter is on. It pairs each entry
     * whose cost account policy has calbycostelement set with every subelement key in the map
     * returned for an empty set. It then lets completeCostRecordSubentry add whichever of those
     * rows are missing.
     */
    public static void completeAllSubEle(String entityName, Long[] billIds, Long[] billEntryIds) {
        if (!"cal_costrecord".equals(entityName) && !"cal_costrecord_subentity".equals(entityName)) {
            return;
        }

        if (!isEnableDiffSubParam()) {
            // 未开启成本项明细压缩时，不自动补全成本项
            return;
        }

        Set<Long> costRecEntryIds = getCostRecEntryIds(billIds, billEntryIds);

        List<Object[]> detailParams = new ArrayList<>(16);
        Map<Long, Long> subEleIdEleIdMap = CostElementHelper.getCostElementBySub(Collections.emptySet());
        // The sharding hint on t_cal_calcostrecord, keyed by fid within billIds, is set before the
        // queries and released when the try block ends.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, Arrays.asList(billIds)))) {
            ctx.set();

            Map<Long, Boolean> entIdCalByEleMap = new HashMap<>(CommonConstant.INIT_SIZE);

            DataSet entryCalByEleDs = QueryServiceHelper.queryDataSet(DiffSubelementsHelper.class.getName(), "cal_costrecord", "entry.id as entryid,costaccount.calpolicy.calbycostelement as calbycostelement",
                    new QFilter[] {new QFilter("entry.id", "in", costRecEntryIds)}, null);
            for (Row row : entryCalByEleDs) {
                // Only true flags are stored, so an entry missing from the map is treated as not
                // calculated by cost element.
                if (row.getBoolean("calbycostelement")) {
                    entIdCalByEleMap.put(row.getLong("entryid"), row.getBoolean("calbycostelement"));
                }
            }

            for (Long entryId : costRecEntryIds) {
                Boolean isCalByEle = entIdCalByEleMap.get(entryId);
                //是否按多成本项计算
                if (isCalByEle != null && isCalByEle) {
                    for (Long subEle : subEleIdEleIdMap.keySet()) {
                        detailParams.add(new Object[] {entryId, subEle});
                    }
                }
            }
            // No cost indexes are passed, so no zero filtering happens. Every pair is checked
            // against the existing detail rows.
            completeCostRecordSubentry(detailParams, 0, 1);
        }
    }

    /**
     * Cost records are handled first under their own hint. After that a hint on the entity's main
     * table is set, and the initial-bill and adjustment-bill deletes run; each returns at once
     * unless the entity name matches, so at most one of the three does work.
     */
    public static void deleteZeroSubEle(String entityName, Long[] billIds, Long[] billEntryIds) {
        if (!isEnableDiffSubParam()) {
            // 未开启成本项明细压缩时，无需执行删除方法
            return;
        }

        deleteZeroSubEle4CostRec(entityName, billIds, billEntryIds);

        // Resolves the main entity's table alias from metadata, to be used as the table of the
        // sharding hint.
        String mainTable = EntityMetadataCache.getDataEntityType(entityName).getAllEntities().get(entityName).getAlias();

        try (ShardingHintContext ctx = ShardingHintContext
                .create(mainTable, new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, billIds))) {
            ctx.set();

            deleteZeroSubEle4InitCalBill(entityName, billIds, billEntryIds);
            deleteZeroSubEle4AdjBill(entityName, billIds, billEntryIds);
        }
    }

    /**
     * Both adjustment entity names are read through cal_costadjust_subentity, limited to the given
     * entries when billEntryIds is not null. Detail rows with a zero adjustment amount whose
     * subelement is not the default material one are deleted by direct SQL.
     */
    private static void deleteZeroSubEle4AdjBill(String entityName, Long[] billIds, Long[] billEntryIds) {
        if (!"cal_costadjustbill".equals(entityName)
                && !"cal_costadjust_subentity".equals(entityName)) {
            return;
        }

        QFilter idF = new QFilter("id", "in", billIds);
        if (billEntryIds != null) {
            idF.and("entryentity.id", "in", billEntryIds);
        }
        DataSet adjDs = QueryServiceHelper.queryDataSet(DiffSubelementsHelper.class.getName(), "cal_costadjust_subentity",
                "entryentity.id as entryid,entryentity.subentryentity.id as detailid,entryentity.subentryentity.sub_adjustamt as sub_adjustamt,entryentity.subentryentity.costsubelement as costsubelement",
                idF.toArray(), null);

        Long defaultMatSubElementId = CostElementHelper.getDefaultMatSubElementId();

        Set<Long> needDelDetailIds = new HashSet<>(16);
        for (Row row : adjDs) {
            BigDecimal sub_adjustamt = row.getBigDecimal("sub_adjustamt");
            Long costsubelementId = row.getLong("costsubelement");

            if (sub_adjustamt.compareTo(BigDecimal.ZERO) == 0
                    && costsubelementId.compareTo(defaultMatSubElementId) != 0) {
                needDelDetailIds.add(row.getLong("detailid"));
            }
        }

        // Deletes in chunks of 1000 ids. Example: 2500 ids give three statements of 1000, 1000 and
        // 500; an empty set runs none.
        Lists.partition(new ArrayList<>(needDelDetailIds),1000).forEach(list -> {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("delete from t_cal_costadjust_detail where ");
            sqlBuilder.appendIn("fdetailid", list.toArray());
            DB.execute(CommonUtils.getCalDBRouteKey(), sqlBuilder);
        });
    }

    /**
     * Deletes initial-bill detail rows where price, amount, cost difference and the four year-in
     * and year-issue cost fields are all zero and the subelement is not the default material one.
     * Quantity fields are not read.
     */
    private static void deleteZeroSubEle4InitCalBill(String entityName, Long[] billIds, Long[] billEntryIds) {
        if (!"cal_initbill".equals(entityName)) {
            return;
        }
        QFilter idF = new QFilter("id", "in", billIds);
        if (billEntryIds != null) {
            idF.and("entryentity.id", "in", billEntryIds);
        }
        DataSet initDs = QueryServiceHelper.queryDataSet(DiffSubelementsHelper.class.getName(), "cal_initbill",
                "entryentity.id as entryid,entryentity.subentryentity.id as detailid,entryentity.subentryentity.sub_price as sub_price,entryentity.subentryentity.sub_amount as sub_amount,entryentity.subentryentity.sub_costdiff as sub_costdiff,entryentity.subentryentity.sub_yearincost as sub_yearincost,entryentity.subentryentity.sub_yearincostdiff as sub_yearincostdiff,entryentity.subentryentity.sub_yearissuecost as sub_yearissuecost,entryentity.subentryentity.sub_yearissuecostdiff as sub_yearissuecostdiff,entryentity.subentryentity.costsubelement as costsubelement",
                idF.toArray(), null);

        Long defaultMatSubElementId = CostElementHelper.getDefaultMatSubElementId();

        Set<Long> needDelDetailIds = new HashSet<>(16);
        for (Row row : initDs) {
            BigDecimal sub_price = row.getBigDecimal("sub_price");
            BigDecimal sub_amount = row.getBigDecimal("sub_amount");
            BigDecimal sub_costdiff = row.getBigDecimal("sub_costdiff");
            BigDecimal sub_yearincost = row.getBigDecimal("sub_yearincost");
            BigDecimal sub_yearincostdiff = row.getBigDecimal("sub_yearincostdiff");
            BigDecimal sub_yearissuecost = row.getBigDecimal("sub_yearissuecost");
            BigDecimal sub_yearissuecostdiff = row.getBigDecimal("sub_yearissuecostdiff");
            Long costsubelementId = row.getLong("costsubelement");

            if (sub_price.compareTo(BigDecimal.ZERO) == 0
                    && sub_amount.compareTo(BigDecimal.ZERO) == 0
                    && sub_costdiff.compareTo(BigDecimal.ZERO) == 0
                    && sub_yearincost.compareTo(BigDecimal.ZERO) == 0
                    && sub_yearincostdiff.compareTo(BigDecimal.ZERO) == 0
                    && sub_yearissuecost.compareTo(BigDecimal.ZERO) == 0
                    && sub_yearissuecostdiff.compareTo(BigDecimal.ZERO) == 0
                    && costsubelementId.compareTo(defaultMatSubElementId) != 0) {
                needDelDetailIds.add(row.getLong("detailid"));
            }
        }

        Lists.partition(new ArrayList<>(needDelDetailIds),1000).forEach(list -> {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("delete from t_cal_initbill_detail where ");
            sqlBuilder.appendIn("fdetailid", list.toArray());
            DB.execute(CommonUtils.getCalDBRouteKey(), sqlBuilder);
        });
    }

    /**
     * 删除成本记录单中成本都为零的细项（默认物料成本项除外）
     */
    public static void deleteZeroSubEle4CostRec(String entityName, Long[] billIds, Long[] billEntryIds) {
        // Repeats the parameter check because this method is public and can be called without
        // going through deleteZeroSubEle.
        if (!"cal_costrecord".equals(entityName) && !"cal_costrecord_subentity".equals(entityName)) {
            return;
        }

        if (!isEnableDiffSubParam()) {
            // 未开启成本项明细压缩时，不删除零值细项
            return;
        }

        Set<Long> needDelDetailIds = new HashSet<>(16);

        //获取所有成本记录单的分录ID
        Set<Long> costRecEntryIds = getCostRecEntryIds(billIds, billEntryIds);

        // When no entries are found, INVALID_ID is added so that the IN filter always holds at
        // least one value.
        if (costRecEntryIds.isEmpty()) {
            costRecEntryIds.add(CommonConstant.INVALID_ID);
        }
        Long defaultMatSubElementId = CostElementHelper.getDefaultMatSubElementId();

        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, Arrays.asList(billIds)))) {
            ctx.set();

            QFilter q = new QFilter("entryid", "in", costRecEntryIds);

            try (DataSet dataSet = QueryServiceHelper.queryDataSet(DiffSubelementsHelper.class.getName(), "cal_costrecord_detail",
                    "id,entryid,costsubelement,actualcost,unitactualcost,standardcost,unitstandardcost", q.toArray(), null)) {
                for (Row row : dataSet) {

                    // Rows of the default material subelement are always kept, even when all their
                    // costs are zero.
                    if(defaultMatSubElementId.equals(row.getLong("costsubelement"))){
                        continue;
                    }

                    Long detailId = row.getLong("id");
                    BigDecimal actCost = row.getBigDecimal("actualcost");
                    BigDecimal unitActCost = row.getBigDecimal("unitactualcost");
                    BigDecimal stdCost = row.getBigDecimal("standardcost");
                    BigDecimal unitStdCost = row.getBigDecimal("unitstandardcost");
                    // A row is deleted only when actual, unit actual, standard and unit standard
                    // costs are all zero; any one non-zero value keeps it.
                    boolean allIsZero = actCost.compareTo(BigDecimal.ZERO) == 0
                            && unitActCost.compareTo(BigDecimal.ZERO) == 0
                            && stdCost.compareTo(BigDecimal.ZERO) == 0
                            && unitStdCost.compareTo(BigDecimal.ZERO) == 0;
                    if (allIsZero) {
                        needDelDetailIds.add(detailId);
                    }
                }
            }

            QFilter filter = new QFilter("id", "in", needDelDetailIds);
            // Deletes the collected detail ids through BatchExcuteHelper in batches of 10000,
            // still under the sharding hint.
            BatchExcuteHelper.batchDelete("cal_costrecord_detail", filter, 10000, false);
        }
    }

    /**
     * With billEntryIds null, every entry id of the given cost record bills is queried. Otherwise
     * the given entry ids are used as they are, without checking that they belong to billIds.
     */
    private static Set<Long> getCostRecEntryIds(Long[] billIds, Long[] billEntryIds) {
        Set<Long> costRecEntryIds = new HashSet<>(16);
        if (billEntryIds == null) {
            QFilter idF = new QFilter("id", "in", billIds);
            try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(DiffSubelementsHelper.class.getName(), "cal_costrecord",
                    "entry.id entryid", idF.toArray(), null)) {
                for (Row row : costRecordDs) {
                    costRecEntryIds.add(row.getLong("entryid"));
                }
            }
        } else {
            costRecEntryIds.addAll(Arrays.asList(billEntryIds));
        }
        return costRecEntryIds;
    }

    /**
     * 取分录明细中的标准单位成本和标准成本组装参数，
     * 复用 DiffSubelementsHelper.buildEntryIdSubEleIdsMap 来构造每个分录需要补全的成本项
     * @param matStd2ActParamList 参数列表（分录id、成本项id）
     * @param entryDetailMap "分录id,成本项id"对应的细项分录
     * @return 分录id-成本项id集合
     */
    public static Map<Long, Set<Long>> buildEntryIdSubEleIdsMap4Act2Std(List<Object[]> matStd2ActParamList, Map<String,DynamicObject> entryDetailMap) {
        //如果未开启成本项明细压缩，不需要管此方法
        if (!isEnableDiffSubParam()) {
            return Collections.emptyMap();
        }
        // Looks up each [entryId, subEleId] pair under the key "entryId,subEleId", for example
        // "100,5". Pairs without a detail row are dropped. The rest become [entryId, subEleId,
        // unit standard cost, standard cost], so that indexes 2 and 3 act as the cost filter.
        List<Object[]> matStd2ActParamNewList = new ArrayList<>(16);
        for (Object[] matStd2ActParam : matStd2ActParamList) {
            Object entryId = matStd2ActParam[0];
            Object subEleId = matStd2ActParam[1];

            DynamicObject subEntDyc = entryDetailMap.get(entryId + "," + subEleId);
            if (subEntDyc != null) {
                matStd2ActParamNewList.add(new Object[] {  entryId, subEleId,subEntDyc.get("sub_unitstandardcost"), subEntDyc.get("sub_standardcost")});
            }

        }
        return DiffSubelementsHelper.buildEntryIdSubEleIdsMap(matStd2ActParamNewList, 0, 1, new int[] {2, 3});
    }

    /**
     * 根据计价结果，构造单位成本不为零的分录-成本项参数
     * @param resultInfos 计价结果
     * @return 分录id、成本项id参数列表
     */
    public static List<Object[]> buildEntryEleParam4Price(List<CostPriceResultInfo> resultInfos) {
        // Only results that are both successful and detail-level count. For those, each subelement
        // whose unit cost is non-zero, with null treated as zero, is recorded once per entry
        // before being flattened into pairs.
        if (!isEnableDiffSubParam()) {
            return Collections.emptyList();
        }
        Map<Long, Set<Long>> entryIdSubEleIdsMap = new HashMap<>(CommonConstant.INIT_SIZE);

        for (CostPriceResultInfo costPriceResultInfo : resultInfos) {
            boolean isSuccess = costPriceResultInfo.isSuccess();
            boolean isDetail = costPriceResultInfo.isDetail();
            if (isSuccess && isDetail) {
                long entryId = costPriceResultInfo.getEntryId();
                Map<Long, BigDecimal> costSubElementUnitCost = costPriceResultInfo.getCostSubElementUnitcostMap();
                for (Map.Entry<Long, BigDecimal> entry : costSubElementUnitCost.entrySet()) {
                    Long subEleId = entry.getKey();

                    BigDecimal cost = entry.getValue();
                    cost = cost == null ? BigDecimal.ZERO : cost;
                    if (cost.compareTo(BigDecimal.ZERO) != 0) {
                        Set<Long> tmpSubEleIds = entryIdSubEleIdsMap.computeIfAbsent(entryId, k -> new HashSet<>(16));
                        tmpSubEleIds.add(subEleId);
                    }
                }
            }
        }
        return convertEntIdSubEleIds2Params(entryIdSubEleIdsMap);
    }

    /**
     * Flattens the map into one [entryId, subelementId] array per pair. It returns an empty list
     * when the parameter is off, even for a non-empty map.
     */
    public static List<Object[]> convertEntIdSubEleIds2Params(Map<Long, Set<Long>> entryIdSubEleIdsMap) {
        if (!isEnableDiffSubParam()) {
            return Collections.emptyList();
        }
        List<Object[]> entryEleParamList = new ArrayList<>(16);

        for (Map.Entry<Long, Set<Long>> entryIdNeedSubEleIdsEnt : entryIdSubEleIdsMap.entrySet()) {
            Long entryId = entryIdNeedSubEleIdsEnt.getKey();
            Set<Long> tmpSubEleIds = entryIdNeedSubEleIdsEnt.getValue();

            for (Long tmpSubEleId : tmpSubEleIds) {
                entryEleParamList.add(new Object[] { entryId, tmpSubEleId });
            }
        }
        return entryEleParamList;
    }

    /**
     * Sub-entry field paths read by removeZeroSubEntry4CostAdjustBill: the adjustment amount and
     * the subelement.
     */
    public static String[] costAdjustBillOnPreparePropertys = new String[] {
        // 调整金额-细项维度
        "subentryentity.sub_adjustamt",
        // 成本项
        "subentryentity.costsubelement"
    };

    /**
     * 删除调整金额为0且不是默认物料成本项的细项分录
     *
     * @param bills 单据
     */
    public static void removeZeroSubEntry4CostAdjustBill(DynamicObject[] bills) {
        // Removes in memory the sub-entry rows with a zero adjustment amount whose subelement is
        // not the default material one. The whole array is judged by the type of its first bill,
        // so nothing is removed unless that type is cal_costadjust_subentity.
        if (!isEnableDiffSubParam()) {
            // 未开启成本项明细压缩时，不需要执行删除逻辑
            return;
        }
        if (bills == null || bills.length == 0) {
            return;
        }
        // 判定是【成本调整单】还是【期初调整单】
        if (!bills[0].getDataEntityType().getName().equals("cal_costadjust_subentity")) {
            return;
        }

        for (DynamicObject bill : bills) {
            DynamicObjectCollection entryDycs = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyc : entryDycs) {
                DynamicObjectCollection subDycs = entryDyc.getDynamicObjectCollection("subentryentity");
                // Removal goes through the iterator so that rows can be dropped while the
                // collection is being walked.
                Iterator<DynamicObject> entryItr = subDycs.iterator();
                while (entryItr.hasNext()) {
                    DynamicObject subDyc = entryItr.next();
                    BigDecimal sub_adjustamt = subDyc.getBigDecimal("sub_adjustamt");
                    Object costsubelement = subDyc.get("costsubelement");
                    // The subelement may be held as an object or as a Long id; any other value
                    // leaves the id at 0, which is then compared with the default id.
                    Long costsubelementId = 0L;
                    if (costsubelement instanceof DynamicObject) {
                        costsubelementId = ((DynamicObject)costsubelement).getLong("id");
                    } else if (costsubelement instanceof Long) {
                        costsubelementId = (Long)costsubelement;
                    }

                    // 调整金额为0,同时还不是基础物料成本项
                    if (sub_adjustamt.compareTo(BigDecimal.ZERO) == 0
                            && costsubelementId.compareTo(CostElementHelper.getDefaultMatSubElementId()) != 0) {
                        entryItr.remove();
                    }
                }
            }
        }
    }


    /**
     * Unlike the other removal methods, this runs only when the parameter is off. For bills whose
     * cost account calculates by cost element, it removes sub-entry rows whose subelement has
     * enable set to false. Flags come from one lookup over all distinct cost account ids.
     */
    public static void removeDisableSubEntry4CostAdjOrInitBill(DynamicObject[] bills) {
        if(isEnableDiffSubParam()){
            return;
        }

        if (bills == null || bills.length == 0) {
            return;
        }

        Set<Long> costAccountIds = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            costAccountIds.add(bill.getDynamicObject("costaccount").getLong("id"));
        }

        Map<Long, Boolean> calByCostElementMap = CostElementHelper.getCalByCostElementMap(costAccountIds);

        for (DynamicObject bill : bills) {
            boolean calbycostelement = calByCostElementMap.get(bill.getDynamicObject("costaccount").getLong("id"));
            if (calbycostelement) {
                DynamicObjectCollection entryDycs = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryDyc : entryDycs) {
                    DynamicObjectCollection subDycs = entryDyc.getDynamicObjectCollection("subentryentity");
                    Iterator<DynamicObject> entryItr = subDycs.iterator();
                    while (entryItr.hasNext()) {
                        DynamicObject subDyc = entryItr.next();
                        DynamicObject costsubelement = subDyc.getDynamicObject("costsubelement");
                        boolean enable = costsubelement.getBoolean("enable");
                        if (!enable) {
                            entryItr.remove();
                        }
                    }
                }
            }
        }
    }
    /**
     * Sub-entry field paths read by removeZeroSubEntry4StdCostDiffBill: the adjustment amount, the
     * subelement and thirteen ddiff fields.
     */
    public static String[] stdCostDiffBillOnPreparePropertys = new String[]{
        // 调整金额-细项维度
        "subentryentity.sub_adjustamt",
        // 成本项
        "subentryentity.costsubelement",
        "subentryentity.ddiff_g",
        "subentryentity.ddiff_h",
        "subentryentity.ddiff_k",
        "subentryentity.ddiff_p",
        "subentryentity.ddiff_q",
        "subentryentity.ddiff_r",
        "subentryentity.ddiff_m",
        "subentryentity.ddiff_s",
        "subentryentity.ddiff_t",
        "subentryentity.ddiff_c",
        "subentryentity.ddiff_x",
        "subentryentity.ddiff_w",
        "subentryentity.ddiff_y",
    };

    /**
     * 删除调整金额及各差异均为0且不是默认物料成本项的细项分录
     *
     * @param bills 单据
     */
    public static void removeZeroSubEntry4StdCostDiffBill(DynamicObject[] bills) {
        // Unlike the cost adjustment variant, no entity-type check is made. A row is removed only
        // when the adjustment amount and all thirteen ddiff values are zero and the subelement is
        // not the default material one.
        if (!isEnableDiffSubParam()) {
            // 未开启成本项明细压缩时，不需要执行删除逻辑
            return;
        }
        if (bills == null || bills.length == 0) {
            return;
        }

        for (DynamicObject bill : bills) {
            DynamicObjectCollection entryDycs = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyc : entryDycs) {
                DynamicObjectCollection subDycs = entryDyc.getDynamicObjectCollection("subentryentity");
                Iterator<DynamicObject> entryItr = subDycs.iterator();
                while (entryItr.hasNext()) {
                    DynamicObject subDyc = entryItr.next();
                    BigDecimal sub_adjustamt = subDyc.getBigDecimal("sub_adjustamt");
                    BigDecimal ddiff_g = subDyc.getBigDecimal("ddiff_g");
                    BigDecimal ddiff_h = subDyc.getBigDecimal("ddiff_h");
                    BigDecimal ddiff_k = subDyc.getBigDecimal("ddiff_k");
                    BigDecimal ddiff_p = subDyc.getBigDecimal("ddiff_p");
                    BigDecimal ddiff_q = subDyc.getBigDecimal("ddiff_q");
                    BigDecimal ddiff_r = subDyc.getBigDecimal("ddiff_r");
                    BigDecimal ddiff_m = subDyc.getBigDecimal("ddiff_m");
                    BigDecimal ddiff_s = subDyc.getBigDecimal("ddiff_s");
                    BigDecimal ddiff_t = subDyc.getBigDecimal("ddiff_t");
                    BigDecimal ddiff_c = subDyc.getBigDecimal("ddiff_c");
                    BigDecimal ddiff_x = subDyc.getBigDecimal("ddiff_x");
                    BigDecimal ddiff_w = subDyc.getBigDecimal("ddiff_w");
                    BigDecimal ddiff_y = subDyc.getBigDecimal("ddiff_y");

                    Object costsubelement = subDyc.get("costsubelement");
                    Long costsubelementId = 0L;
                    if (costsubelement instanceof DynamicObject) {
                        costsubelementId = ((DynamicObject)costsubelement).getLong("id");
                    } else if (costsubelement instanceof Long) {
                        costsubelementId = (Long)costsubelement;
                    }

                    // 调整金额及差异均为0,同时还不是基础物料成本项
                    if (sub_adjustamt.compareTo(BigDecimal.ZERO) == 0
                    && ddiff_g.compareTo(BigDecimal.ZERO) == 0
                    && ddiff_h.compareTo(BigDecimal.ZERO) == 0
                    && ddiff_k.compareTo(BigDecimal.ZERO) == 0
                    && ddiff_p.compareTo(BigDecimal.ZERO) == 0
                    && ddiff_q.compareTo(BigDecimal.ZERO) == 0
                    && ddiff_r.compareTo(BigDecimal.ZERO) == 0
                    && ddiff_m.compareTo(BigDecimal.ZERO) == 0
                    && ddiff_s.compareTo(BigDecimal.ZERO) == 0
                    && ddiff_t.compareTo(BigDecimal.ZERO) == 0
                    && ddiff_c.compareTo(BigDecimal.ZERO) == 0
                    && ddiff_x.compareTo(BigDecimal.ZERO) == 0
                    && ddiff_w.compareTo(BigDecimal.ZERO) == 0
                    && ddiff_y.compareTo(BigDecimal.ZERO) == 0
                    && costsubelementId.compareTo(CostElementHelper.getDefaultMatSubElementId()) != 0) {
                        entryItr.remove();
                    }
                }
            }
        }
    }

    /**
     * Applies the same all-zero rule as the standard-cost-difference bill to each entry's
     * parameter set, removing from the sets in place. An entry whose set becomes empty stays in
     * the map.
     */
    public static void removeZeroSubEntry4EntryId2CostAdjustDetailParamsMap(Map<Long, Set<CostAdjustDetailParams>> costEntryIdDetailParamMap) {
        if (!isEnableDiffSubParam()) {
            // 未开启成本项明细压缩时，不需要执行删除逻辑
            return;
        }
        if (costEntryIdDetailParamMap == null || costEntryIdDetailParamMap.size() == 0) {
            return;
        }

        for (Map.Entry<Long, Set<CostAdjustDetailParams>> entry : costEntryIdDetailParamMap.entrySet()) {
            Iterator<CostAdjustDetailParams> itr = entry.getValue().iterator();
            while (itr.hasNext()) {
                CostAdjustDetailParams param = itr.next();

                if (param.getAdjustAmt().compareTo(BigDecimal.ZERO) == 0
                        && param.getDdiff_g().compareTo(BigDecimal.ZERO) == 0
                        && param.getDdiff_h().compareTo(BigDecimal.ZERO) == 0
                        && param.getDdiff_k().compareTo(BigDecimal.ZERO) == 0
                        && param.getDdiff_p().compareTo(BigDecimal.ZERO) == 0
                        && param.getDdiff_q().compareTo(BigDecimal.ZERO) == 0
                        && param.getDdiff_r().compareTo(BigDecimal.ZERO) == 0
                        && param.getDdiff_m().compareTo(BigDecimal.ZERO) == 0
                        && param.getDdiff_s().compareTo(BigDecimal.ZERO) == 0
                        && param.getDdiff_t().compareTo(BigDecimal.ZERO) == 0
                        && param.getDdiff_c().compareTo(BigDecimal.ZERO) == 0
                        && param.getDdiff_x().compareTo(BigDecimal.ZERO) == 0
                        && param.getDdiff_w().compareTo(BigDecimal.ZERO) == 0
                        && param.getDdiff_y().compareTo(BigDecimal.ZERO) == 0
                    && ((Long) param.getCostSubElementId()).compareTo(CostElementHelper.getDefaultMatSubElementId()) != 0) {
                    itr.remove();
                }

            }
        }


    }

    /**
     * Sub-entry field paths read by removeZeroSubEntry4InitCalBill. The two quantity fields are
     * read there but take no part in the zero test.
     */
    public static String[] initCalBillOnPreparePropertys = new String[] {
        // 成本项
        "subentryentity.costsubelement",
        //当前数据
        "subentryentity.sub_price",
        "subentryentity.sub_amount",
        "subentryentity.sub_costdiff",

        //本年入库数据
        "subentryentity.sub_yearinqty",
        "subentryentity.sub_yearincost",
        "subentryentity.sub_yearincostdiff",

        //本年出库数据
        "subentryentity.sub_yearissueqty",
        "subentryentity.sub_yearissuecost",
        "subentryentity.sub_yearissuecostdiff"
    };

    /**
     * 删除金额均为0且不是默认物料成本项的细项分录
     *
     * @param bills 单据
     */
    public static void removeZeroSubEntry4InitCalBill(DynamicObject[] bills) {
        // Removes initial-bill sub-entry rows whose price, amount, cost difference and four year
        // cost fields are all zero. The subelement that is always kept is looked up per row from
        // the bill's calorg_id and the entry's material_id, not from getDefaultMatSubElementId.
        if (!isEnableDiffSubParam()) {
            // 未开启成本项明细压缩时，不需要执行删除逻辑
            return;
        }
        if (bills == null || bills.length == 0) {
            return;
        }

        for (DynamicObject bill : bills) {
            long orgId = bill.getLong("calorg_id");
            DynamicObjectCollection entryDycs = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyc : entryDycs) {
                long materialId = entryDyc.getLong("material_id");

                DynamicObjectCollection subDycs = entryDyc.getDynamicObjectCollection("subentryentity");
                Iterator<DynamicObject> entryItr = subDycs.iterator();
                while (entryItr.hasNext()) {
                    DynamicObject subDyc = entryItr.next();
                    //当前数据
                    BigDecimal sub_price = subDyc.getBigDecimal("sub_price");
                    BigDecimal sub_amount = subDyc.getBigDecimal("sub_amount");
                    BigDecimal sub_costdiff = subDyc.getBigDecimal("sub_costdiff");

                    //本年入库数据
                    subDyc.getBigDecimal("sub_yearinqty");
                    BigDecimal sub_yearincost = subDyc.getBigDecimal("sub_yearincost");
                    BigDecimal sub_yearincostdiff = subDyc.getBigDecimal("sub_yearincostdiff");

                    //本年出库数据
                    subDyc.getBigDecimal("sub_yearissueqty");
                    BigDecimal sub_yearissuecost = subDyc.getBigDecimal("sub_yearissuecost");
                    BigDecimal sub_yearissuecostdiff = subDyc.getBigDecimal("sub_yearissuecostdiff");

                    Object costsubelement = subDyc.get("costsubelement");
                    Long costsubelementId = 0L;
                    if (costsubelement instanceof DynamicObject) {
                        costsubelementId = ((DynamicObject)costsubelement).getLong("id");
                    } else if (costsubelement instanceof Long) {
                        costsubelementId = (Long)costsubelement;
                    }

                    // 金额均为0,同时还不是默认物料成本项
                    if (sub_price.compareTo(BigDecimal.ZERO) == 0
                            && sub_amount.compareTo(BigDecimal.ZERO) == 0
                            && sub_costdiff.compareTo(BigDecimal.ZERO) == 0

                            && sub_yearincost.compareTo(BigDecimal.ZERO) == 0
                            && sub_yearincostdiff.compareTo(BigDecimal.ZERO) == 0

                            && sub_yearissuecost.compareTo(BigDecimal.ZERO) == 0
                            && sub_yearissuecostdiff.compareTo(BigDecimal.ZERO) == 0

                            && costsubelementId.compareTo(CostElementHelper.getImospDefMatEleId4MatWf(orgId, materialId)) != 0) {
                        entryItr.remove();
                    }
                }
            }
        }

    }

    /**
     * 增行事件，设置材料继承字段
     * @param model 数据模型
     * @param e 增行事件参数
     */
    public static void afterAddSubRow(IDataModel model, AfterAddRowEventArgs e) {
        // Copies fields from the parent entry row that is currently selected into each newly added
        // sub row. Initial bills get base unit and base quantity; other entities get the header
        // currency, read without a row index.
        final String entityName = model.getDataEntityType().getName();
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            int insertRow = rowDataEntity.getRowIndex();
            model.setValue("sub_material", model.getValue("material", rowIndex), insertRow);
            if ("cal_initbill".equals(entityName)) {
                model.setValue("sub_baseunit", model.getValue("baseunit", rowIndex), insertRow);
                model.setValue("sub_baseqty", model.getValue("baseqty", rowIndex), insertRow);
            } else {
                model.setValue("sub_currency", model.getValue("currency"), insertRow);
            }
        }
    }

    /**
	 * 成本项F7只显示当前分录其他行未使用的成本项
	 *
	 * @param model 数据模型
	 * @param showParameter 列表显示参数
	 */
	public static void beforeSubelementF7Select(IDataModel model, ListShowParameter showParameter) {
		// Starts from the first value of each pair returned by getAllCostEle4InitBill, then
		// removes the subelements chosen on other sub rows, so the list shows only unused ones.
		// The current row is skipped, so its own value stays selectable. Example: rows A, B, empty
		// with row 1 current removes A only.
		int sIndex = model.getEntryCurrentRowIndex("subentryentity");
        List<Long[]> elements = CostElementHelper.getAllCostEle4InitBill();
        Set<Long> allSubelements = new HashSet<>(4);
        for (Long[] pair : elements) {
            allSubelements.add(pair[0]);
        }
        DynamicObject subElement;
        int sSize = model.getEntryRowCount("subentryentity");
        for (int i = 0; i < sSize; i++) {
            if (i != sIndex) {
                subElement = (DynamicObject)model.getValue("costsubelement", i);
                if (subElement != null) {
                    allSubelements.remove(subElement.getLong("id"));
                }
            }
        }
        
        QFilter filter = new QFilter("id", "in", allSubelements);
        showParameter.getListFilterParameter().setFilter(filter);
    }
    /**
     * 由成本项带出要素
     * @param model 数据模型
     * @param e 值改变事件参数
     */
    public static void subelementPropertyChanged(IDataModel model, PropertyChangedArgs e) {
    	// Only the first change in the change set is used to find the row.
    	int sIndex = e.getChangeSet()[0].getRowIndex();
    	DynamicObject costSubElement = (DynamicObject)model.getValue("costsubelement", sIndex);
        if (costSubElement != null) {
        	QFilter filter = new QFilter("subelement", "=", costSubElement.getLong("id"));
            // Sets costelement from the cad_elementdetail record whose subelement matches. With no
            // match, or when the subelement is cleared, the element already on the row is left
            // unchanged.
            DynamicObject elementDetail = BusinessDataServiceHelper.loadSingleFromCache("cad_elementdetail", filter.toArray());
            if (elementDetail != null) {
    			model.setValue("costelement", elementDetail.getDynamicObject("element"), sIndex);
            }
        }
    }

    /**
     * Checks the single sub row at index, and an index past the end does nothing. The row is
     * removed only when sub_price and sub_amount are both zero and its subelement is not the given
     * default id. Other amount fields are not checked here.
     */
    public static void removeAllAmtZeroSubEntry4InitBill(DynamicObjectCollection subEntryColl, int index, Long defaultMatSubElementId){
        if (!isEnableDiffSubParam()) {
            return;
        }
        if (index < subEntryColl.size()) {
            DynamicObject curSubEntDyc = subEntryColl.get(index);

            List<String> amtFields = Arrays.asList("sub_price", "sub_amount");
            boolean hasAmtNotZeroOrDefSubEle = false;
            Long costSubEleId = CommonUtils.getBaseId(curSubEntDyc, "costsubelement");
            //默认物料成本项直接保留
            if (defaultMatSubElementId.equals(costSubEleId)) {
                hasAmtNotZeroOrDefSubEle = true;
            }

            for (String amtField : amtFields) {
                boolean amtNotZero = curSubEntDyc.getBigDecimal(amtField).compareTo(BigDecimal.ZERO) != 0;
                if (amtNotZero) {
                    hasAmtNotZeroOrDefSubEle = true;
                    break;
                }
            }
            //金额字段全为零，且成本项不是默认物料成本项时，删除分录
            if (!hasAmtNotZeroOrDefSubEle) {
                subEntryColl.remove(index);
            }

        }
    }
}
