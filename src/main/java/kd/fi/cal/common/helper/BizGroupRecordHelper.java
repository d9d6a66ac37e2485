/*
 * Prunes grouping records in im_bgrecord after source bills change. For each listed source entity,
 * it queries the given bill and entry ids and drops from the candidate set the entries whose bill
 * status is B or C. Entries left in the set, whether in another status or not found, are collected
 * for removal. It then loads the grouping records, strips entries whose bizentryid is in the
 * collected set, and deletes any record that no longer has both a type "0" and a type "1" entry.
 * Changed records are saved, and the deletes run in the same new transaction.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *
 * @Description 组成套关系辅助类
 *
 */

public class BizGroupRecordHelper {
    private static final Log logger = LogFactory.getLog(BizGroupRecordHelper.class);
    /**
     * Source entity numbers that are checked. Keys are lower-cased before the lookup, and entities
     * not in this set are skipped, so their entries are never removed.
     */
    public static final Set<String> CHECK_ENTITYS = new HashSet<String>(16) {

        private static final long serialVersionUID = 1L;
        {
            this.add("im_ospurinbill");// 委外商品入库
            this.add("im_otherinbill");// 其他入库单
            this.add("im_productinbill");// 产品入库单
            this.add("im_purinbill");// 采购入库单
            this.add("im_materialreqoutbill");// 领料单
            this.add("im_osmaterialreqoutbill");// 委外领料单
            this.add("im_otheroutbill");// 其他出库单
            this.add("im_saloutbill");// 销售出库单
            this.add("im_transdirbill");// 直接调拨单
            this.add("im_transinbill");// 调拨入库单
            this.add("im_transoutbill");// 调拨出库单

            this.add("im_mdc_mftmanuinbill");// 生产入库单
            this.add("im_mdc_mftproorder");// 生产订单
            this.add("im_mdc_mftreturnorder");// 生产退料申请
            this.add("im_mdc_mftreturnbill");// 生产退料单
            this.add("im_mdc_mftfeedorder");// 生产领料申请单
            this.add("im_mdc_omcmplinbill");// 委外加工入库
            this.add("im_mdc_omfeedbill");// 委外领料单
        }
    };

    /**
     *
     * @param groupRecordIds
     * @param srcBillEntity2SrcBizBillIdMap
     * @param srcBillEntity2SrcBizBillEntryIdMap
     * @return
     */
    public static Boolean cleanUpBizGroupRecord(Set<Long> groupRecordIds,
        Map<String, Set<Long>> srcBillEntity2SrcBizBillIdMap, Map<String, Set<Long>> srcBillEntity2SrcBizBillEntryIdMap) {
        final Set<Long> removeEntryIds = new HashSet<Long>(16);
        try {
            // The loop changes the entry-id sets inside the caller's map: every B or C entry is
            // taken out of them.
            for (Map.Entry<String, Set<Long>> mapIds : srcBillEntity2SrcBizBillIdMap.entrySet()){
                String entityNum = mapIds.getKey();
                Set<Long> bizIds = mapIds.getValue();
                Set<Long> entryIds = srcBillEntity2SrcBizBillEntryIdMap.get(entityNum);
                // An entity is also skipped when the entry map has no set for it. An empty set is
                // not skipped; it simply adds nothing.
                if (CHECK_ENTITYS.contains(entityNum.toLowerCase()) && entryIds != null){
                    // The filter matches the header ids and the entry ids together, so only rows
                    // for the requested entries come back.
                    QFilter filter = new QFilter("id","in",bizIds);
                    filter.and("billentry.id","in",entryIds);
                    final DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.cal.common.helper.BizGroupRecordHelper.cleanUpBizGroupRecord",entityNum,"id,billentry.id as entryid,billstatus",
                        new QFilter[]{filter},null);
                    for (Row row : dataSet){
                        // An entry whose bill is in status C or B is taken out of the candidate
                        // set and kept in its grouping record. For example, entries {11, 12, 13}
                        // where only 11 returns with status C leave {12, 13} to be removed.
                        if ("C".equals(row.getString("billstatus")) || "B".equals(row.getString("billstatus"))){
                        	entryIds.remove(row.getLong("entryid"));
                        }
                    }
                    dataSet.close();
                    // Only the ids that remain after the status check are added to the global
                    // removal set.
                    removeEntryIds.addAll(entryIds);
                }
            }
            // The grouping records are loaded even when the removal set is empty. In that case no
            // entries are stripped, but the delete rule in cleanUpEntrys still applies.
            QFilter filter = new QFilter("id","in",groupRecordIds);
            String GROUPRCORD_SELECTFIELD =
                    "bgsetting.id,groupvalue,iscompleted,createtime,updatetime,type,bizbillid,bizentryid,billno,bookdate,bizdate,material.id,owner.id,baseqty,islastentry,ischargeoffed,formid,isdel";
            final DynamicObject[] groupRecords =
                BusinessDataServiceHelper.load("im_bgrecord", GROUPRCORD_SELECTFIELD, filter.toArray());
            cleanUpEntrys(removeEntryIds, Arrays.asList(groupRecords));
        }catch (Exception e){
            // Any failure is rethrown as a business exception that carries only the original
            // message, not the cause.
            throw new KDBizException("cleanUpBizGroupRecord fail:" + e.getMessage());
        }

        // The method reaches true only on success; on failure it throws instead of returning
        // false.
        return true;
    }

    /**
     * Entries are edited in place on the loaded records. Each record then goes into the delete set
     * or the update list, or is left alone when it is still two-sided and nothing was removed.
     */
    private static void cleanUpEntrys(Set<Long> removeEntryIds, List<DynamicObject> records){
        final Set<Long> deleteRecordIds = new HashSet<Long>(16);
        final List<DynamicObject> udpateRecords = new ArrayList<DynamicObject>(16);
        for (final DynamicObject record : records) {

            final DynamicObjectCollection entryentity = record.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> iterator = entryentity.iterator();
            StringBuilder removeBizEntryIds = new StringBuilder();
            boolean isRemove = false;
            while (iterator.hasNext()){
                DynamicObject entry = iterator.next();
                Long bizEntryId = entry.getLong("bizentryid");
                if (removeEntryIds.contains(bizEntryId)){
                    // Removing through the iterator keeps the iteration over the entry collection
                    // valid while entries are dropped.
                    iterator.remove();
                    removeBizEntryIds.append(bizEntryId).append("#");
                    isRemove = true;
                }
            }
            // The removed ids are logged joined by '#', for example "101#102#". A record with no
            // removals logs an empty list.
            logger.info("BizGroupRecordID:" + record.getLong("id") + "-remove-entryids:" + removeBizEntryIds);

            boolean hasSrc = false;
            boolean hasDest = false;
            for (final DynamicObject entryRow : entryentity) {
                final String type = entryRow.getString("type");
                if ("0".equals(type)) {
                    hasSrc = true;
                } else if ("1".equals(type)) {
                    hasDest = true;
                }
            }
            // A record missing either side is deleted. This includes a record that was already
            // one-sided before this call, even if none of its entries were removed.
            if (!hasSrc || !hasDest) {
                deleteRecordIds.add(record.getLong("id"));
            } else if (isRemove){
                // Records that are still two-sided are saved only if at least one entry was
                // actually removed.
                udpateRecords.add(record);
            }
        }

        // 保存或删除记录
        try(TXHandle handler = TX.requiresNew()) {
            try {
                if (!udpateRecords.isEmpty()) {
                    SaveServiceHelper.save(udpateRecords.toArray(new DynamicObject[0]));
                }

                if (!deleteRecordIds.isEmpty()) {
                    final MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("im_bgrecord");
                    DeleteServiceHelper.delete(dataEntityType, deleteRecordIds.toArray());
                }
            } catch (Throwable e) {
                // The saves and deletes commit together or not at all.
                handler.markRollback();
                throw e;
            }
        }
    }
}
