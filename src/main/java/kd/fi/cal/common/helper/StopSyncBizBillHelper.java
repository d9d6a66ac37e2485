/*
 * Finds which bills must not be synchronized because an unfinished stop-sync setting
 * (cal_stopsyncbillset) covers them, and appends their ids to each matching setting's
 * failbill_tag. On the "cal" path, bill rows (bizbillid, calorg, storageorgunit, bookdate,
 * accounttype, warehouse, material) are built or queried, settings of the same accounting orgs are
 * loaded, and joinSettingDatasSet narrows the pairs one dimension at a time; the result maps each
 * stopped bill id to a SynBillErrInfo with code "4". On the "inv" path, settings cached per
 * inventory org filter bills of audit, unaudit, submit and unsubmit calls, write failure logs and
 * return the bills left. The STOP_COVER_UPDATE parameter chooses between rewriting the whole tag
 * and appending with SQL CONCAT.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Instances carry the inventory-org caches; the "cal" path methods never read them, so one
 * instance serves both paths.
 */
public class StopSyncBizBillHelper {
    private static final Log logger = LogFactory.getLog(StopSyncBizBillHelper.class);
    // key:存货组织id,value:停启接单设置id
    private Map<Long, Long> invOrg2SettingIds = null;
    // key:存货组织id,value:<期初日期,停启接单设置id>
    private Map<Long, Map<Date, Long>> invOrg2BookDate2SettingIdMaps = null;
    // key:停启接单设置id,value:停启接单设置中记录的同步失败单据id
    private Map<Long, String> setting2failbill_tagMap = null;

    /**
     * Leaves all three caches null; doStop4Inv loads them on its first call.
     */
    public StopSyncBizBillHelper() {

    }

    /**
     * stopType为inv时，加载存货组织的停启接单设置：
     * key:存货组织id,value:停启接单设置id
     */
    public StopSyncBizBillHelper(String stopType) {
        // Only the exact string "inv" preloads the caches; any other value, null included, leaves
        // them null for lazy loading.
        if ("inv".equals(stopType)) {
            init4InvStop();
        }
    }

    /**
     * 加载未完结的存货类停启接单设置
     */
    private void init4InvStop() {
        // Each call replaces all three maps, so calling it again reloads from the database instead
        // of merging into older data.
        invOrg2SettingIds = new HashMap<>(CommonConstant.INIT_SIZE);
        invOrg2BookDate2SettingIdMaps = new HashMap<>(CommonConstant.INIT_SIZE);
        this.setting2failbill_tagMap = new HashMap<>(CommonConstant.INIT_SIZE);
        QFilter filter = new QFilter("stoptype", "=", "inv");
        filter.and("isfinish", "=", "0");
        // Only settings of stop type "inv" with isfinish "0" are read.
        DataSet invDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_stopsyncbillset", "id,storageorgunit,bookdate,failbill_tag", filter.toArray(), null);
        // The try-with-resources closes the query dataset even if reading a row throws.
        try (DataSet dataSet = invDS) {
            for (Row row : invDS) {
                Long settingid = row.getLong("id");
                Long storageorgunitid = row.getLong("storageorgunit");
                Date bookDate = row.getDate("bookdate");
                String failbill_tag = row.getString("failbill_tag");
                // A setting without bookdate stops every bill of its inventory org; when an org
                // has several such rows, or two dated rows share a date, put keeps the last one
                // read.
                if (bookDate == null) {
                    this.invOrg2SettingIds.put(storageorgunitid, settingid);
                } else {
                    Map<Date, Long> map = this.invOrg2BookDate2SettingIdMaps.get(storageorgunitid);
                    if (map == null) {
                        map = new HashMap<>(4);
                        this.invOrg2BookDate2SettingIdMaps.put(storageorgunitid, map);
                    }
                    map.put(bookDate, settingid);
                }
                // 停启接单设置中记录的同步失败单据id
                this.setting2failbill_tagMap.put(settingid, failbill_tag);
            }
        }
    }

    /**
     * 停启接单处理。
     *
     * @param bizBillIds 核算单据id列表
     * @param calOrgIds  核算组织ID列表
     * @return 停止单据<单据id,<错误码，错误信息>>
     */
    public Map<Long, SynBillErrInfo> doStop(Set<Long> bizBillIds, Set<Long> calOrgIds) {
        // Both datasets are closed in the finally block whether or not the join succeeds; the join
        // result is a plain map, so it stays usable after closing.
        DataSet settingDataSet = null;
        DataSet costRecordDataSet = null;
        Map<Long, Set<Long>> settingIdBizBillIdMap = null;
        try {
            settingDataSet = getStopSyncBizBillSetting(calOrgIds);// id as settingid,calorg,storageorgunit,accounttype,warehouse,material,bookdate
            costRecordDataSet = getCostRecord(bizBillIds);// bizbillid,calorg,storageorgunit,accounttype,warehouse,material,bookdate
            // settingIdBizBillIdMap集合：key：settingId
            settingIdBizBillIdMap = joinSettingDatasSet(settingDataSet, costRecordDataSet);
        } finally {
            if (settingDataSet != null) {
                settingDataSet.close();
            }
            if (costRecordDataSet != null) {
                costRecordDataSet.close();
            }
        }
        Map<Long, SynBillErrInfo> stopBizBillMap = new HashMap<>(CommonConstant.INIT_SIZE);
        // Settings are written before the result is built; with no match nothing is written and an
        // empty map, not null, is returned.
        if (settingIdBizBillIdMap != null && !settingIdBizBillIdMap.isEmpty()) {
            stopSyncBizBill(settingIdBizBillIdMap);
            stopBizBillMap = getStopBizBillIdMap(settingIdBizBillIdMap);
        }
        return stopBizBillMap;
    }

    /**
     * 停启接单处理。
     * 每个核算单据需要同步的核算记录要涉及到一批核算组织的范围。
     * 仅按核算组织在此核算组织的停启接单设置匹配。
     *
     * @param costRecordMap 成本记录<核算单据id,成本核算单>
     * @return 停止单据<核算单据id,<错误码，错误信息>>
     */
    public Map<Long, SynBillErrInfo> doStopSync(Map<Long, Set<DynamicObject>> costRecordMap) {
        // currtime is only used by the log line reached when no bill id was collected.
        long currtime = System.currentTimeMillis();

        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> calOrgIds = new HashSet<>(16);
        // Orgs come from calorg_id of every cost record, skipping nulls, while each key joins
        // bizBillIds even with no records. For example {101→{org A}, 102→empty} gives bizBillIds
        // {101,102} and calOrgIds {A}.
        if (costRecordMap != null && !costRecordMap.isEmpty()) {
            for (Map.Entry<Long, Set<DynamicObject>> entryMap : costRecordMap.entrySet()) {
                Long bizBillId = entryMap.getKey();
                bizBillIds.add(bizBillId);
                Set<DynamicObject> infos = entryMap.getValue();
                if (infos != null && !infos.isEmpty()) {
                    for (DynamicObject info : infos) {
                        Long orgId = info.getLong("calorg_id");
                        if (orgId != null) {
                            calOrgIds.add(orgId);
                        }
                    }
                }
            }
        }
        // If calOrgIds ends up empty, getStopSyncBizBillSetting drops its org filter and every
        // open "cal" setting is considered.
        if (!bizBillIds.isEmpty()) {
            //更新停启接单设置表中不允许同步的核算单据字段值
            return doStop(bizBillIds, calOrgIds);
        }
        logger.info("StopSyncBizBillHelper-doStopSync-停止单据处理：" + (System.currentTimeMillis() - currtime));
        // Returns null when the input is null or empty, whereas doStop returns an empty map when
        // nothing matches.
        return null;
    }

    /**
     * 核算初始化业务单据停启接单校验
     * 停启类型='待核算'
     *
     * @param billarr  业务单据DynamicObject
     * @param isAudit
     * @return Map中key=单据id,value=错误信息
     */
    public Map<Long, SynBillErrInfo> getStopSynMap4InitCal(DynamicObject[] billarr, boolean isAudit) {
        // The columns match those of buildCostRecordDS, which is the shape joinSettingDatasSet
        // reads.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("bizbillid", DateType.LongType), new Field("calorg", DateType.LongType), new Field("storageorgunit", DateType.LongType), new Field("bookdate", DateType.TimestampType), new Field("accounttype", DateType.StringType), new Field("warehouse", DateType.LongType), new Field("material", DateType.LongType)});
        DataSetBuilder initCalDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        Set<Long> calorgSet = new HashSet<Long>(16);
        for (DynamicObject bill : billarr) {
            long calOrgId;
            // isAudit only selects which property holds the accounting org id: "calorg" for audit
            // bills, "calorg_id" otherwise.
            if (isAudit) {
                calOrgId = bill.getLong("calorg");
            } else {
                calOrgId = bill.getLong("calorg_id");
            }
            long bizbillid = bill.getLong("bizbillid");
            calorgSet.add(calOrgId);

            Date bookDate = bill.getDate("bookdate");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            // One row per entry, with the header values repeated; rows are not grouped here, but
            // the groupBy at the end of joinSettingDatasSet removes duplicate bill/setting pairs.
            for (DynamicObject entry : entrys) {
                long storageorgunit = entry.getLong("storageorgunit_id");
                String accounttype = entry.getString("accounttype");
                long warehouse = entry.getLong("warehouse_id");
                long material = entry.getLong("material_id");
                initCalDataSetBuilder.append(
                        new Object[]{bizbillid, calOrgId, storageorgunit, bookDate, accounttype, warehouse,
                                material});
            }
        }
        // A fresh helper is enough because doStop4InitCal uses none of the inventory-org caches.
        StopSyncBizBillHelper stopSyncHelper = new StopSyncBizBillHelper();
        // The built dataset is handed over; doStop4InitCal closes it.
        return stopSyncHelper.doStop4InitCal(calorgSet, initCalDataSetBuilder.build());
    }

    /**
     * 核算初始化业务单据停启接单调用方法
     *
     * @param calOrgIds
     * @param initCalDataSet
     * @return
     */
    public Map<Long, SynBillErrInfo> doStop4InitCal(Set<Long> calOrgIds, DataSet initCalDataSet) {
        // initCalDataSet is closed in the finally block too, so a caller must not read it after
        // this call.
        DataSet settingDataSet = null;
        Map<Long, Set<Long>> settingIdBizBillIdMap = null;
        try {
            settingDataSet = getStopSyncBizBillSetting(calOrgIds);// id as settingid,calorg,storageorgunit,accounttype,warehouse,material,bookdate
            settingIdBizBillIdMap = joinSettingDatasSet(settingDataSet, initCalDataSet);
        } finally {
            if (settingDataSet != null) {
                settingDataSet.close();
            }
            if (initCalDataSet != null) {
                initCalDataSet.close();
            }
        }
        Map<Long, SynBillErrInfo> stopBizBillMap = new HashMap<>(CommonConstant.INIT_SIZE);
        if (settingIdBizBillIdMap != null && !settingIdBizBillIdMap.isEmpty()) {
            stopSyncBizBill(settingIdBizBillIdMap);
            stopBizBillMap = getStopBizBillIdMap(settingIdBizBillIdMap);
        }
        return stopBizBillMap;
    }

    /**
     * 停启状态校验
     * 根据单据中的核算组织、存货组织、记账日期及分录中的accounttype、仓库、物料
     * @param costRecordSet
     * @return                停启状态下的单据map，过滤用
     */
    public Map<Long, SynBillErrInfo> doStop(DynamicObject[] costRecordSet) {
        // Null or empty input returns null rather than an empty map.
        if (costRecordSet == null || costRecordSet.length == 0) {
            return null;
        }
        Set<Long> calOrgSet = getAllCalOrgIds(costRecordSet);
        DataSet costRecordDS = null;
        DataSet settingDataSet = null;
        Map<Long, Set<Long>> settingIdBizBillIdMap = null;
        try {
            // costRecordDS is built before the settings query; the finally block closes whichever
            // of the two was opened.
            costRecordDS = buildCostRecordDS(costRecordSet);
            settingDataSet = getStopSyncBizBillSetting(calOrgSet);// id as settingid,calorg,storageorgunit,accounttype,warehouse,material,bookdate
            settingIdBizBillIdMap = joinSettingDatasSet(settingDataSet, costRecordDS);
        } finally {
            if (costRecordDS != null) {
                costRecordDS.close();
            }
            if (settingDataSet != null) {
                settingDataSet.close();
            }
        }
        Map<Long, SynBillErrInfo> stopBizBillMap = new HashMap<>(CommonConstant.INIT_SIZE);
        if (settingIdBizBillIdMap != null && !settingIdBizBillIdMap.isEmpty()) {
            stopSyncBizBill(settingIdBizBillIdMap);
            stopBizBillMap = getStopBizBillIdMap(settingIdBizBillIdMap);
        }
        return stopBizBillMap;
    }

    /**
     * 构建dataset：
     * bizbillid,calorg,storageorgunit,bookdate,accounttype,warehouse,material
     * @param costRecordSet   单据信息
     * @return
     */
    private DataSet buildCostRecordDS(DynamicObject[] costRecordSet) {
        // 需要将不同的accounttype记录成不同的行，取单据分录的accounttype
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("bizbillid", DateType.LongType),
                new Field("calorg", DateType.LongType),
                new Field("storageorgunit", DateType.LongType),
                new Field("bookdate", DateType.TimestampType),
                new Field("accounttype", DateType.StringType),
                new Field("warehouse", DateType.LongType),
                new Field("material", DateType.LongType)});
        DataSetBuilder costRecordDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        // Each entry gives one row; a record with no entries adds no rows and therefore can never
        // be matched to a setting.
        for (DynamicObject info : costRecordSet) {
            Long bizbillid = info.getLong("bizbillid");
            Long calOrgId = info.getLong("calorg_id");
            Long warehouse;
            Long material;
            Long storageorgunit = info.getLong("storageorgunit_id");
            Date bookDate = info.getDate("bookdate");
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            for (DynamicObject dynamicObject : entry) {
                String accounttype = dynamicObject.getString("accounttype");
                warehouse = dynamicObject.getLong("warehouse_id");
                material = dynamicObject.getLong("material_id");
                costRecordDsBuilder.append(
                        new Object[]{bizbillid, calOrgId, storageorgunit, bookDate, accounttype, warehouse, material});
            }
        }
        // Grouping on all seven columns with no aggregate only removes duplicate rows, e.g. two
        // entries with the same account type, warehouse and material become one row.
        return costRecordDsBuilder.build()
                .groupBy(new String[]{"bizbillid", "calorg", "storageorgunit", "accounttype", "warehouse", "material", "bookdate"}).finish();
    }

    /**
     * 获取所有核算组织的id
     * @param costRecordSet  单据信息
     * @return
     */
    private Set<Long> getAllCalOrgIds(DynamicObject[] costRecordSet) {
        Set<Long> calOrgIds = new HashSet<>(16);
        for (DynamicObject info : costRecordSet) {
            calOrgIds.add(info.getLong("calorg_id"));
        }
        return calOrgIds;
    }

    /**
     * 根据停启接单设置匹配结果，获取停启接单的单据id及错误信息
     * @param settingIdBizBillIdMap  停启接单设置id集合
     * @return
     */
    private Map<Long, SynBillErrInfo> getStopBizBillIdMap(Map<Long, Set<Long>> settingIdBizBillIdMap) {
        Map<Long, SynBillErrInfo> stopBizBillMap = new HashMap<>(CommonConstant.INIT_SIZE);
        // The message is loaded once and shared by every error object built below.
        String msg = ResManager.loadKDString("同步单据服务已停止。", "StopSyncBizBillHelper_0", "fi-cal-common",
                new Object[0]);
        // A bill matched by several settings is put once per match; later puts replace it with an
        // equal value, so each bill appears once.
        for (Set<Long> bizBillIds : settingIdBizBillIdMap.values()) {
            for (Long bizBillId : bizBillIds) {
                // *4 == 不同步
                stopBizBillMap.put(bizBillId, new SynBillErrInfo("4", msg));
            }
        }
        return stopBizBillMap;
    }

    /**
     * 停启接单设置：
     * 不同步的单据字段 = 已拼接的不同步单据id、当前核算单据id（判断是否是全量更新）
     * @param settingIdBizBillIdMap  停启接单设置id集合
     */
    private void stopSyncBizBill(Map<Long, Set<Long>> settingIdBizBillIdMap) {
        if (settingIdBizBillIdMap.isEmpty()) {
            return;
        }
        // When the parameter is true the settings are loaded and their whole tag is saved through
        // the ORM; otherwise the new ids are appended in SQL.
        Boolean stopCoverUpdate = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.STOP_COVER_UPDATE);
        if (stopCoverUpdate) {
            coverAllUpdate4CalOrg(settingIdBizBillIdMap);
        } else {
            concatDiffUpdate4CalOrg(settingIdBizBillIdMap);
        }
    }

    /**
     * 更新停启接单表中已经同步失败的单据id
     *
     * @param settingIdBizBillIdMap
     */
    private void coverAllUpdate4CalOrg(Map<Long, Set<Long>> settingIdBizBillIdMap) {
        DynamicObject[] settings;
        // Only the settings that matched at least one bill are loaded.
        QFilter q = new QFilter("id", "in", settingIdBizBillIdMap.keySet());
        // 不允许同步的单据
        settings = BusinessDataServiceHelper.load("cal_stopsyncbillset", "id,failbill_tag", q.toArray());
        for (DynamicObject dynamicObject : settings) {
            Long settingId = dynamicObject.getLong("id");
            // 根据停启接单设置id获取核算单据id
            Set<Long> bizBillIds = settingIdBizBillIdMap.get(settingId);
            if (bizBillIds == null || bizBillIds.isEmpty()) {
                return;
            }
            String bizbillIdStr = dynamicObject.getString("failbill_tag");
            StringBuilder bizBillIdBuilder = null;
            // The stored tag is trimmed and every new id is appended after a comma: stored "11"
            // with {22} gives "11,22", and an empty tag with {22} gives ",22".
            if (StringUtils.isNotEmpty(bizbillIdStr)) {
                bizBillIdBuilder = new StringBuilder(bizbillIdStr.trim());
            } else {
                bizBillIdBuilder = new StringBuilder(16);
            }
            for (Long bizBillId : bizBillIds) {
                // 拼接核算单据id
                bizBillIdBuilder.append(',');
                bizBillIdBuilder.append(bizBillId);
            }
            dynamicObject.set("failbill_tag", bizBillIdBuilder.toString());
        }
        // requiresNew commits the save in its own transaction, apart from any transaction of the
        // caller.
        try (TXHandle h = TX.requiresNew()) {
            SaveServiceHelper.save(settings);
        }
    }


    /**
     * 直接使用sql拼接更新停启接单设置中的失败单据
     *
     * @param settingIdBizBillIdMap
     */
    private void concatDiffUpdate4CalOrg(Map<Long, Set<Long>> settingIdBizBillIdMap) {
        // The batch update runs in a new transaction of its own, like the save in
        // coverAllUpdate4CalOrg.
        try (TXHandle h = TX.requiresNew()) {
            List<Object[]> updateList = new ArrayList<>(16);
            for (Map.Entry<Long, Set<Long>> longSetEntry : settingIdBizBillIdMap.entrySet()) {
                Long settingid = longSetEntry.getKey();
                Set<Long> failBillIds = longSetEntry.getValue();
                // Every id is preceded by a comma so the text can be appended to the stored tag,
                // e.g. {22,33} becomes ",22,33" and "11" becomes "11,22,33".
                StringBuilder failtag = new StringBuilder();
                for (Long failBillId : failBillIds) {
                    failtag.append(",");
                    failtag.append(failBillId);
                }
                updateList.add(new Object[]{failtag.toString(), settingid});
            }
            // Parameters follow the placeholder order, tag then FID; CONCAT appends inside the
            // database, so no stored value is read here first.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), "UPDATE T_CAL_STOPSYNCSET SET FFAILBILL_TAG = CONCAT(FFAILBILL_TAG,?) WHERE FID = ?", updateList);
        }
    }

    /**
     * 将停启设置和需要做停止处理的分录进行匹配，计算需要停止处理的单据集合
     *
     * @param settingDataSet       停启接单设置表相关字段
     * @param costRecordDataSet    当前单据上所有相关分录字段去重整理后的数据
     * @return key:停启接单设置id,value:需要停止处理的单据id集合
     */
    private Map<Long, Set<Long>> joinSettingDatasSet(DataSet settingDataSet, DataSet costRecordDataSet) {
        DataSet dataSet = null;
        Map<Long, Set<Long>> settingIdBizBillIdMap = new HashMap<>(CommonConstant.INIT_SIZE);
        try {
            // 按核算组织关联：
            // costRecordDataSet: 核算单据id、核算组织、存货组织、accounttype、仓库、物料、记账日期
            // settingDataSet: 设置表id、核算组织、存货组织、accounttype、仓库、物料、期初日期
            // select接口作用：select(new String[] { "amount", "value*amount" }, null)，含义如下：
            // 选取amount列，新建一个value * amount列，并不把被用于计算的value列选进来。
            dataSet = costRecordDataSet.join(settingDataSet, JoinType.INNER).on("calorg", "calorg")
                    .select(new String[]{"bizbillid", "storageorgunit", "accounttype", "warehouse", "material", "bookdate"}, new String[]{"settingid"})
                    .finish();
            // 存货组织
            DataSet dataSet2 = dataSet.join(settingDataSet.where("storageorgunit<>0"), JoinType.INNER)
                    .on("settingid", "settingid").on("storageorgunit", "storageorgunit")
                    .select(new String[]{"bizbillid", "settingid", "accounttype", "warehouse", "material", "bookdate"}, null)
                    .finish();
            dataSet2 = dataSet2.union(dataSet.join(settingDataSet.where("storageorgunit==0"), JoinType.INNER)
                    .on("settingid", "settingid")
                    .select(new String[]{"bizbillid", "settingid", "accounttype", "warehouse", "material", "bookdate"}, null)
                    .finish());
            // 转为dataSet
            dataSet = dataSet2;
            // 期初日期：单据日期不早于设置的期初日期
            DataSet dataSet3 = dataSet.join(settingDataSet.where("bookdate<>null"), JoinType.INNER)
                    .on("settingid", "settingid")
                    .select(new String[]{"bizbillid", "settingid", "accounttype", "warehouse", "material",
                            "bookdate as billbizdate"}, new String[]{"bookdate"}).finish();
            // Keeps a row only when the bill date is on or after the setting's start date; a bill
            // on the same day as the start date is kept because the test is >=.
            dataSet3 = dataSet3.where("billbizdate >= bookdate")
                    .select("bizbillid,settingid,accounttype,warehouse,material");

            // Settings without bookdate pass every row; bookdate is left out of both branches so
            // their five columns line up for the union.
            dataSet2 = dataSet3.union(dataSet.join(settingDataSet.where("bookdate==null"), JoinType.INNER)
                            .on("settingid", "settingid")
                            .select(new String[]{"bizbillid", "settingid", "accounttype", "warehouse", "material"}, null)
                            .finish());
            dataSet = dataSet2;

            // accounttype
            DataSet dataSetAccountType = dataSet.join(settingDataSet.where("accounttype<>'' and accounttype<>' '"), JoinType.INNER)
                    .on("settingid", "settingid").on("accounttype", "accounttype")
                    .select(new String[]{"bizbillid", "settingid", "warehouse", "material"}, null).finish();
            dataSetAccountType = dataSetAccountType.union(dataSet.join(settingDataSet.where("accounttype=='' or accounttype==' '"), JoinType.INNER)
                    .on("settingid", "settingid")
                    .select(new String[]{"bizbillid", "settingid", "warehouse", "material"}, null).finish());
            dataSet = dataSetAccountType;

            // 仓库
            DataSet dataSet4 = dataSet.join(settingDataSet.where("warehouse<>0"), JoinType.INNER)
                    .on("settingid", "settingid").on("warehouse", "warehouse")
                    .select(new String[]{"bizbillid", "settingid", "material"}, null).finish();
            dataSet4 = dataSet4.union(dataSet.join(settingDataSet.where("warehouse==0"), JoinType.INNER)
                    .on("settingid", "settingid").select(new String[]{"bizbillid", "settingid", "material"}, null).finish());
            dataSet = dataSet4;

            // 物料
            DataSet dataSet5 = dataSet.join(settingDataSet.where("material<>0"), JoinType.INNER)
                    .on("settingid", "settingid").on("material", "material")
                    .select(new String[]{"bizbillid", "settingid"}, null)
                    .finish();
            dataSet5 = dataSet5.union(dataSet.join(settingDataSet.where("material==0"), JoinType.INNER)
                    .on("settingid", "settingid").select(new String[]{"bizbillid", "settingid"}, null).finish());
            dataSet = dataSet5;
            // 按单据id、设置id去重
            dataSet = dataSet.groupBy(new String[]{"bizbillid", "settingid"}).finish();
            for (Row row : dataSet) {
                Long bizbillid = row.getLong("bizbillid");
                Long settingid = row.getLong("settingid");
                Set<Long> bizbillIds = settingIdBizBillIdMap.get(settingid);
                if (bizbillIds == null) {
                    bizbillIds = new HashSet<>(16);
                    settingIdBizBillIdMap.put(settingid, bizbillIds);
                }
                bizbillIds.add(bizbillid);
            }
        } finally {
            // Only the last derived dataset is closed here; the two input datasets are closed by
            // the callers.
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return settingIdBizBillIdMap;
    }

    /**
     * 获取当前单据将要操作的所有分录中的相关主档数据，并去重
     *
     * @param bizBillIds 核算单据id
     * @return dataset类型数据
     */
    private DataSet getCostRecord(Set<Long> bizBillIds) {
        QFilter q = new QFilter("bizbillid", "in", bizBillIds);
        // 构建过滤参数
        CalGroupAccountHelper calGroupAccountHelper = new CalGroupAccountHelper();
        // 组合核算单据不同步
        calGroupAccountHelper.addNotGroupAcctFilter4Bill(q);
        // 根据核算单据id返回表对应的成本核算单datas
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord", "bizbillid,calorg,storageorgunit,bookdate,entry.accounttype as accounttype,entry.warehouse as warehouse,entry.material as material",
                q.toArray(), null);
        // Removes duplicate rows so the result has the same shape as buildCostRecordDS.
        costRecordDataSet = costRecordDataSet.groupBy(new String[]{"bizbillid", "calorg", "storageorgunit", "accounttype", "warehouse", "material", "bookdate"}).finish();
        return costRecordDataSet;
    }

    /**
     * 获取本次处理的核算组织下的停启接单设置和所有记录
     *
     * @param calOrgIds 核算组织id
     * @return dataset格式数据
     */
    private DataSet getStopSyncBizBillSetting(Set<Long> calOrgIds) {
        // Only unfinished settings of stop type "cal" are read.
        QFilter q = new QFilter("isfinish", "=", "0");
        // 判断停启类型是否为‘待核算’
        q.and("stoptype", "=", "cal");
        // With null or empty calOrgIds no org filter is added, so settings of every accounting org
        // are returned.
        if (calOrgIds != null && !calOrgIds.isEmpty()) {
            q.and("calorg", "in", calOrgIds);
        }
        // id is renamed settingid, the column every join in joinSettingDatasSet keys on.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stopsyncbillset",
                "id as settingid,calorg,storageorgunit,accounttype,warehouse,material,bookdate", q.toArray(), null);
    }


    /**
     * 按存货组织的停启接单校验
     *
     * @param actionName  接口名称(audit/unaudit/submit/unsubmit)
     * @param params      业务单据调用cal:syncBizBill接口时传入的参数值
     * @param infos       调用单据列表
     * @param serviceType 接口名称
     * @return 未被停止同步的单据
     */
    public DynamicObject[] doStop4Inv(String actionName, Map params, DynamicObject[] infos, String serviceType) {
        // Null or empty input is returned unchanged.
        if (infos == null || infos.length == 0) {
            return infos;
        }
        if (ActionEnum.AUDIT.getValue().equals(actionName) || ActionEnum.UN_AUDIT.getValue().equals(actionName)
                || ActionEnum.SUBMIT.getValue().equals(actionName) || ActionEnum.UN_SUBMIT.getValue().equals(actionName)) {
            // Caches are loaded once per instance; settings created after that load are not seen
            // by later calls on the same instance.
            if (invOrg2SettingIds == null || invOrg2BookDate2SettingIdMaps == null) {
                init4InvStop();
            }
            // 当前无存货组织的停启接单设置
            if (invOrg2SettingIds.isEmpty() && invOrg2BookDate2SettingIdMaps.isEmpty()) {
                return infos;
            }
            // 过滤本次上传单据中已在停启接单设置范围内的单据
            return getValidateBizBill4Inv(params, infos, serviceType, actionName);
        } else {
            // 不在审核、反审核、提交、撤销提交接口内，直接返回
            return infos;
        }
    }

    /**
     * 按存货组织的停启接单校验
     *
     * @param params      业务单据调用cal:syncBizBill接口时传入的参数值
     * @param infos       调用单据列表
     * @param serviceType 接口名称
     * @param actionName
     * @return
     */
    private DynamicObject[] getValidateBizBill4Inv(Map params, DynamicObject[] infos, String serviceType, String actionName) {
        // The parameters are serialized once and stored in every log written by this call.
        String paramMap = SerializationUtils.toJsonString(params);
        // id2BizbillMap starts with every bill; stopped bills are removed and the rest returned,
        // in HashMap order rather than input order.
        Map<Long, DynamicObject> id2BizbillMap = new HashMap<>(infos.length);
        Set<Long> bizbillids = new HashSet<>(infos.length);
        // The first bill's entity name is used for the whole batch, in queries and in logs.
        String bizentityobject = infos[0].getDataEntityType().getName();
        DynamicObjectCollection records;
        //单据同步失败需要更新失败单据的集合
        Map<Long, Set<String>> settingid2Bizbillids = new HashMap<>(CommonConstant.INIT_SIZE);
        for (DynamicObject info : infos) {
            Long bizBillid = info.getLong("id");
            bizbillids.add(bizBillid);
            id2BizbillMap.put(bizBillid, info);
        }
        // Each returned row gives bizbillid, bookdate, billnumber and storageorgunit of one bill.
        records = getBillInfos(bizbillids, bizentityobject, actionName);
        Set<DynamicObject> newServiceLogs = new HashSet<>(16);
        Set<DynamicObject> saveServiceLogs = new HashSet<>(16);
        // This set first collects the ids used to look up existing logs; it is cleared further
        // down and reused to mark bills already logged in this call.
        Set<Long> existLogBizbillids = new HashSet<>(16);
        for (DynamicObject record : records) {
            existLogBizbillids.add(record.getLong("bizbillid"));
        }
        QFilter f = new QFilter("bizbillid", "in", existLogBizbillids);
        f.and("actionname", "=", actionName);
        String selectProperties = "id,actionname,parammap_tag,parammap,success,exetime,bizentityobject,bizbillid,bizbillnumber,org,log,log_tag,servicetype,isclose,closereason";
        DynamicObject[] logs = null;
        // Audit and unaudit logs live in cal_businesslog, submit and unsubmit logs in
        // cal_syncbizbillrecord; createFailServiceLog uses the same split.
        if (ActionEnum.AUDIT.getValue().equals(actionName) || ActionEnum.UN_AUDIT.getValue().equals(actionName)) {
            logs = BusinessDataServiceHelper.load("cal_businesslog", selectProperties, new QFilter[]{f});
        } else {
            logs = BusinessDataServiceHelper.load("cal_syncbizbillrecord", selectProperties, new QFilter[]{f});
        }
        Map<Long, DynamicObject> logMap = new HashMap<>(logs.length);
        if (logs != null && logs.length > 0) {
            for (DynamicObject log : logs) {
                // If several logs exist for one bill and action, the last one loaded is the one
                // updated.
                logMap.put(log.getLong("bizbillid"), log);
            }
        }
        existLogBizbillids.clear();
        for (DynamicObject record : records) {
            boolean isFail = false;
            Long bizbillid = record.getLong("bizbillid");
            Date bookDate = record.getDate("bookdate");
            Long invorg = record.getLong("storageorgunit");
            // An undated setting of the bill's inventory org stops the bill whatever its date.
            Long settingId = invOrg2SettingIds.get(invorg);
            if (null != settingId) {
                isFail = true;
                id2BizbillMap.remove(bizbillid);
                Set<String> failbillids = settingid2Bizbillids.get(settingId);
                if (failbillids == null) {
                    failbillids = new HashSet<>(16);
                    settingid2Bizbillids.put(settingId, failbillids);
                }
                failbillids.add(bizbillid.toString());
            }
            Map<Date, Long> map = invOrg2BookDate2SettingIdMaps.get(invorg);
            if (null != map) {
                // Every dated setting whose start date is on or before the bill's bookdate stops
                // it, so one bill can be recorded under several settings. With settings dated day
                // 1 and day 10, a bill of day 5 matches only the first.
                for (Map.Entry<Date, Long> dateLongEntry : map.entrySet()) {
                    Date date = dateLongEntry.getKey();
                    settingId = dateLongEntry.getValue();
                    // A bill without a bookdate is not stopped by a dated setting.
                    if (bookDate != null && date.compareTo(bookDate) <= 0) {
                        isFail = true;
                        id2BizbillMap.remove(bizbillid);
                        Set<String> failbillids = settingid2Bizbillids.get(settingId);
                        if (failbillids == null) {
                            failbillids = new HashSet<>(16);
                            settingid2Bizbillids.put(settingId, failbillids);
                        }
                        failbillids.add(bizbillid.toString());
                    }
                }
            }
            // add returns false when the bill was already logged, for example when several cost
            // records of one bill were returned, so each stopped bill gets one log.
            if (isFail && existLogBizbillids.add(bizbillid)) {
                DynamicObject logInfo = logMap.get(bizbillid);
                if (logInfo != null) {
                    saveServiceLogs.add(updateFailServiceLog(paramMap, actionName, serviceType, bizentityobject, record, logInfo));
                } else {
                    newServiceLogs.add(createFailServiceLog(paramMap, actionName, serviceType, bizentityobject, record));
                }
            }
        }
        // 保存日志
        if (!newServiceLogs.isEmpty()) {
            // A failure saving new logs is only logged, so filtering and tag updates still go on;
            // a failure saving updated logs below is not caught.
            try (TXHandle h = TX.required()) {
                SaveServiceHelper.save(newServiceLogs.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                logger.error("StopSyncBizBillHelper getValidateBizBill4Inv", e);
            }
        }
        if (!saveServiceLogs.isEmpty()) {
            try (TXHandle h = TX.required()) {
                SaveServiceHelper.save(saveServiceLogs.toArray(new DynamicObject[0]));
            }
        }
        //更新停启接单表中失败单据
        Boolean stopCoverUpdate = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.STOP_COVER_UPDATE);
        if (stopCoverUpdate) {
            coverAllUpdate4InvOrg(settingid2Bizbillids);
        } else {
            concatDiffUpdate4InvOrg(settingid2Bizbillids);
        }
        // Bills with no row in records were never checked and are returned as not stopped.
        return id2BizbillMap.values().toArray(new DynamicObject[0]);
    }

    /**
     * 更新停启接单表中已经同步失败的单据id
     *
     * @param settingid2Bizbillids
     */
    private void coverAllUpdate4InvOrg(Map<Long, Set<String>> settingid2Bizbillids) {
        if (!settingid2Bizbillids.isEmpty()) {
            // Unlike concatDiffUpdate4CalOrg, no new transaction is opened for this batch.
            List<Object[]> updateList = new ArrayList<Object[]>(16);
            // The tags are read again here, so ids recorded since the settings were loaded, by
            // this helper or another writer, are kept.
            QFilter tagFilter = new QFilter("id", "in", settingid2Bizbillids.keySet());
            for (DynamicObject setting : QueryServiceHelper.query("cal_stopsyncbillset", "id,failbill_tag", tagFilter.toArray())) {
                this.setting2failbill_tagMap.put(setting.getLong("id"), setting.getString("failbill_tag"));
            }
            for (Map.Entry<Long, Set<String>> longSetEntry : settingid2Bizbillids.entrySet()) {
                Long settingid = longSetEntry.getKey();
                Set<String> failBillIds = longSetEntry.getValue();
                // The tag written is the one stored now, followed by the new ids. For example,
                // stored "11" with new {22,33} gives "11,22,33". With no stored tag the result is
                // "22,33", without a leading comma.
                String failtag = this.setting2failbill_tagMap.get(settingid);
                if (failtag == null) {
                    // The ids follow the set's iteration order, not the order the bills were
                    // passed in.
                    failtag = String.join(",", failBillIds);
                } else {
                    failtag = failtag + "," + String.join(",", failBillIds);
                }
                updateList.add(new Object[]{failtag, settingid});
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_stopsyncset set ffailbill_tag=? where fid = ?", updateList);
        }
    }

    /**
     * 直接使用sql拼接更新停启接单设置中的失败单据
     *
     * @param settingid2Bizbillids
     */
    private void concatDiffUpdate4InvOrg(Map<Long, Set<String>> settingid2Bizbillids) {
        if (!settingid2Bizbillids.isEmpty()) {
            List<Object[]> updateList = new ArrayList<Object[]>(16);
            for (Map.Entry<Long, Set<String>> longSetEntry : settingid2Bizbillids.entrySet()) {
                Long settingid = longSetEntry.getKey();
                Set<String> failBillIds = longSetEntry.getValue();
                // The leading comma separates the new ids from the stored tag, e.g. {22} appended
                // to "11" gives "11,22".
                String failtag = "," + String.join(",", failBillIds);
                updateList.add(new Object[]{failtag, settingid});
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), "UPDATE T_CAL_STOPSYNCSET SET FFAILBILL_TAG = CONCAT(FFAILBILL_TAG,?) WHERE FID = ?", updateList);
        }
    }

    /**
     * 将同步单据失败日志中的数据进行更新
     *
     * @param paramMap
     * @param actionName
     * @param serviceType
     * @param bizentityobject
     * @param record
     * @param log
     * @return
     */
    private DynamicObject updateFailServiceLog(String paramMap, String actionName, String serviceType, String bizentityobject, DynamicObject record, DynamicObject log) {
        // The existing log is overwritten to describe this call; success "4" is the same
        // not-synchronized code used in getStopBizBillIdMap.
        log.set("servicetype", serviceType);
        log.set("actionname", actionName);
        log.set("parammap_tag", paramMap);
        log.set("parammap", paramMap);
        log.set("success", "4");// 不同步
        log.set("exetime", new Date());
        log.set("bizentityobject", bizentityobject);
        log.set("bizbillid", record.get("bizbillid"));
        log.set("bizbillnumber", record.get("billnumber"));
        // org receives the inventory org id read by getBillInfos.
        log.set("org", record.get("storageorgunit"));
        String msg = ResManager.loadKDString("同步单据服务已停止。", "StopSyncBizBillHelper_0", "fi-cal-common", new Object[0]);
        log.set("log", msg);
        log.set("log_tag", msg);
        // isclose is reset to '0' and closereason cleared, so a closed log is reopened; unlike
        // createFailServiceLog, bookdate is left as stored.
        log.set("isclose", '0');
        log.set("closereason", null);
        return log;
    }

    /**
     * Returns one row per bill with the aliases bizbillid, billnumber, storageorgunit and
     * bookdate, which getValidateBizBill4Inv reads.
     */
    private DynamicObjectCollection getBillInfos(Set<Long> bizbillids, String bizentityobject, String actionName) {
        // 反审核场景，从成本核算单据中获取相关信息，bizbillid,bookdate,billnumber,storageorgunit
        if (ActionEnum.UN_AUDIT.getValue().equals(actionName)) {
            QFilter filter = new QFilter("bizbillid", "in", bizbillids);
            filter.and("bizentityobject", "=", bizentityobject);
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_costrecord", "bizbillid,bookdate,billnumber,storageorgunit", filter.toArray(), null);
            // When no cost record is found for an unaudit, the source bill itself is queried
            // below.
            if (coll != null && !coll.isEmpty()) {
                return coll;
            }
        }
        // 根据单据元数据，获取到主组织字段名称，获取记账日期字段 需要去cal_calbillrule查询一下
        MainEntityType type = MetadataServiceHelper.getDataEntityType(bizentityobject);
        // The bill's main org field is read as the inventory org, and "org" is used when the
        // metadata defines none.
        String mainOrgName = type.getMainOrg();
        if (StringUtils.isEmpty(mainOrgName)) {
            mainOrgName = "org";
        }
        String bookDateField = null;
        String calEntityNumber = "cal_calbillrule";
        QFilter filter = new QFilter("sourcebill", "=", bizentityobject);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("fieldmap.calfield", "=", "bookdate");
        // The bookdate source field comes from an enabled cal_calbillrule mapping of this bill
        // type whose target field is bookdate; queryOne returns one such mapping.
        DynamicObject calBillSyncSetting = QueryServiceHelper.queryOne(calEntityNumber, "fieldmap.sourcefield", filter.toArray());
        if (calBillSyncSetting != null) {
            bookDateField = calBillSyncSetting.getString("fieldmap.sourcefield");
        }
        // Without a mapping, the bill's own bookdate property is used when its metadata has one.
        if (StringUtils.isEmpty(bookDateField)) {
            IDataEntityProperty bookDate = type.findProperty("bookdate");
            if (bookDate != null) {
                bookDateField = "bookdate";
            }
        }
        // The aliases give both branches the same column names.
        String selectFields = "id as bizbillid,billno  as billnumber," + mainOrgName + " as storageorgunit," + bookDateField + " as bookdate";
        QFilter billFilter = new QFilter("id", "in", bizbillids);
        return QueryServiceHelper.query(bizentityobject, selectFields, billFilter.toArray(), null);
    }

    /**
     * Builds a new log in the entity that matches the action; unlike updateFailServiceLog it sets
     * bookdate and leaves isclose and closereason at their defaults.
     */
    private DynamicObject createFailServiceLog(String paramMap, String actionName, String serviceType, String bizentityobject, DynamicObject record) {
        DynamicObject log = null;
        if (ActionEnum.AUDIT.getValue().equals(actionName) || ActionEnum.UN_AUDIT.getValue().equals(actionName)) {
            log = BusinessDataServiceHelper.newDynamicObject("cal_businesslog");
        } else {
            log = BusinessDataServiceHelper.newDynamicObject("cal_syncbizbillrecord");
        }
        log.set("servicetype", serviceType);
        log.set("actionname", actionName);
        log.set("parammap_tag", paramMap);
        log.set("parammap", paramMap);
        log.set("success", "4");// 不同步
        log.set("exetime", new Date());
        log.set("bookdate", record.get("bookdate"));
        log.set("bizentityobject", bizentityobject);
        log.set("bizbillid", record.get("bizbillid"));
        log.set("bizbillnumber", record.get("billnumber"));
        log.set("org", record.get("storageorgunit"));
        String msg = ResManager.loadKDString("同步单据服务已停止。", "StopSyncBizBillHelper_0", "fi-cal-common", new Object[0]);
        log.set("log", msg);
        log.set("log_tag", msg);
        return log;
    }
}
