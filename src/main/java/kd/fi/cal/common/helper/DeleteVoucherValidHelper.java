/*
 * Decides whether vouchers linked to cost records may be deleted, returning a localized message
 * for the first blocking condition or null when deletion may go ahead. The two-argument
 * constructor maps voucher ids to their cost records through the cal_voucher link rows, querying
 * in batches; callers read that map through the getter. Each validate method first rejects a
 * missing voucher or a null record collection, then walks the records and delegates the per-record
 * check to a PeriodVoucherValidHelper, stopping at the first error. The temporary-voucher path
 * also checks split discharge records and compares the voucher period with each cost account's
 * current period.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.DischargeTypeEnum;

/**
 * 校验时需要遍历costRecords集合，分别调用相应校验方法
 */
public class DeleteVoucherValidHelper {
    /**
     * Exceptions from loading gl_voucher are logged here, and the voucher then counts as missing.
     */
    private static final Log logger = LogFactory.getLog(DeleteVoucherValidHelper.class);

    private Set<Long> costAccountIdSet;
    /**
     * Voucher id to the cost records linked to it. Each record carries only the fields from
     * costRecordSelectFiled, and a linked id with no matching cal_costrecord row becomes a null
     * element.
     */
    private Map<Long, DynamicObjectCollection> voucherRecordColMap;

    /**
     * Leaves both fields null; the record map can be supplied later through
     * setVoucherRecordColMap.
     */
    public DeleteVoucherValidHelper() {

    }

    /**
     * Builds the voucher-to-record map at once, so construction runs the database queries.
     */
    public DeleteVoucherValidHelper(Set<Long> costAccountIdSet, Set<Long> voucherIdSet) {
        this.costAccountIdSet = costAccountIdSet;
        this.voucherRecordColMap = getCostRecordCollByVoucherIdSet(voucherIdSet);
    }

    /**
     * Minimal field list for records placed in voucherRecordColMap; only id and billno are
     * available on them.
     */
    private static String costRecordSelectFiled() {
        return "id,billno";
    }

    /**
     * Full field list for loading cost records to validate, including dischargetype, isinitbill,
     * issplitcreate, costaccount and bizbillid, which the methods below read.
     */
    public static String costRecordSelect() {
        return "id,costaccount,vouchertype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,fivouchernum,tempvouchernum,dischargevouchernum,carryovervouchernum,fivoucherid,tempvoucherid,dischargevoucherid,carryovervoucherid,billnumber,dischargetype,billno,feevoucherid,isfeevoucher,feevouchernum,bizdate,bookdate,writeoffdate,writeofftype,writeoffstatus,writeoffperiod,bizentityobject,isinitbill,issplitcreate,calbilltype,bizbillid";
    }

    /**
     * Returns an empty map for null or empty input without querying. Otherwise it reads link rows
     * for all vouchers, fetches the linked cost records in batches, then groups them per voucher.
     */
    private Map<Long, DynamicObjectCollection> getCostRecordCollByVoucherIdSet(Set<Long> voucherIdSet) {
        if (voucherIdSet == null || voucherIdSet.size() == 0) {
            return new HashMap<>();
        }
        QFilter q = new QFilter("voucherid", "in", voucherIdSet);
        Set<Long> costRecordIdSet = new HashSet<>();
        Map<Long, Set<Long>> costRecordMap = new HashMap<>();
        Map<Long, DynamicObject> recordDynamicObj = new HashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_voucher",
                "voucherid,costrecordid,vouchertype", new QFilter[]{q}, null)) {
            // Pending ids are flushed once the set grows past batchSize. With batchSize 1000, a
            // query runs when the 1001st distinct id arrives, so each IN list holds at most
            // batchSize + 1 ids.
            int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE);
            for (Row row : dataSet) {
                long voucherid = row.getLong("voucherid");
                // A voucher seen for the first time gets a new set; the put below stores it on
                // every row, which is harmless for an existing set.
                Set<Long> recordIdSet = costRecordMap.get(voucherid);
                if (costRecordMap.get(voucherid) == null) {
                    recordIdSet = new HashSet<>(512);
                }
                Long recordId = row.getLong("costrecordid");
                recordIdSet.add(recordId);
                costRecordMap.put(voucherid, recordIdSet);
                costRecordIdSet.add(recordId);
                if (costRecordIdSet.size() > batchSize) {
                    DynamicObjectCollection recordCol = QueryServiceHelper.query("cal_costrecord", costRecordSelectFiled(),
                            new QFilter[]{new QFilter("id", "in", costRecordIdSet)});
                    for (DynamicObject record : recordCol) {
                        recordDynamicObj.put(record.getLong("id"), record);
                    }
                    // Clearing starts the next batch empty. An id met again later, from a record
                    // linked to another voucher, is queried again and only overwrites the same map
                    // entry.
                    costRecordIdSet.clear();
                }
            }
            // Fetches the ids left over after the last full batch.
            if (costRecordIdSet.size() > 0) {
                DynamicObjectCollection recordCol = QueryServiceHelper.query("cal_costrecord", costRecordSelectFiled(),
                        new QFilter[]{new QFilter("id", "in", costRecordIdSet)});
                for (DynamicObject record : recordCol) {
                    recordDynamicObj.put(record.getLong("id"), record);
                }
                costRecordIdSet.clear();
            }
        }

        Map<Long, DynamicObjectCollection> voucherRecordMap = new HashMap<Long, DynamicObjectCollection>(64);
        // The record lookup is complete only after both flushes, which is why grouping waits until
        // the whole DataSet has been read.
        for (Map.Entry<Long, Set<Long>> entry : costRecordMap.entrySet()) {
            DynamicObjectCollection recordCols = new DynamicObjectCollection();
            Set<Long> recordIds = entry.getValue();
            for (Long recordId : recordIds) {
                recordCols.add(recordDynamicObj.get(recordId));
            }
            voucherRecordMap.put(entry.getKey(), recordCols);
        }

        return voucherRecordMap;

    }


    /**
     * Checks a formal voucher in this order: voucher exists, no payable write-back source when
     * isCalDelete, records present, then each record through helper.doValidate with true. An empty
     * collection passes with null.
     */
    public String doValidate(DynamicObjectCollection costRecords, long voucherId, boolean isCalDelete, PeriodVoucherValidHelper helper) {
        DynamicObject voucher = null;
        // Loads only the id field, since this is only an existence check. A load exception leaves
        // voucher null and gives the "not generated or deleted" message.
        try {
            voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher", "id");
        } catch (Exception e) {
            WriteLogHelper.writeErrorLog(logger, e);
        }
        if (voucher == null) {
            return ResManager.loadKDString("选中的单据尚未生成正式凭证或凭证已删除。", "DeleteVoucherValidHelper_11", "fi-cal-common");
        }

        // 来源为C（应付反写）的凭证不允许手工删除
        if (isCalDelete) {
            QFilter q = new QFilter("voucherid", "=", voucherId);
            q.and("vouchersource", "=", "C");
            // Looks for any cal_voucher link row of this voucher with source C; one is enough to
            // refuse.
            if (QueryServiceHelper.exists("cal_voucher", new QFilter[]{q})) {
                return ResManager.loadKDString("由应付反写生成的正式凭证不允许手工删除。", "DeleteVoucherValidHelper_0", "fi-cal-common");
            }
        }

        // Checked after the voucher lookup, so a missing voucher's message wins over a null
        // collection.
        if (costRecords == null) {
            return ResManager.loadKDString("选中的单据未生成正式凭证。",
                    "DeleteVoucherValidHelper_5", "fi-cal-common");
        }

        for (DynamicObject costRecord : costRecords) {
            String error = helper.doValidate(costRecord, true);
            if (error != null) {
                return error;
            }
        }

        return null;
    }


    /**
     * Unlike the other paths, a null collection is reported before any voucher lookup. When
     * vocherPeriodMap is given, the voucher is not loaded and periods come from the map by
     * voucherId.
     */
    public String doTempValidate(DynamicObjectCollection costRecords, long voucherId, PeriodVoucherValidHelper helper, Map<Long, DynamicObject> vocherPeriodMap) {
        if (costRecords == null) {
            return ResManager.loadKDString("选中的单据未生成暂估凭证。",
                    "DeleteVoucherValidHelper_6", "fi-cal-common");
        }

        DynamicObject voucher = null;
        if (vocherPeriodMap == null) {
            try {
                // Loads only the period fields that compareVoucherPeriod reads through
                // getDynamicObject("period").
                voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher", "period.begindate,period.enddate,period.periodyear,period.periodnumber");
            } catch (Exception e) {
                WriteLogHelper.writeErrorLog(logger, e);
            }
            if (voucher == null) {
                return ResManager.loadKDString("选中的单据尚未生成暂估凭证或凭证已删除。", "DeleteVoucherValidHelper_10", "fi-cal-common");
            }
        }

        // 批量查询已生成冲回凭证的拆分单据编号，按成本账簿_业务单据分组
        Map<String, List<String>> billMap = new HashMap<>(costRecords.size());
        // Collects accounts and business bill ids for one batched query instead of one query per
        // record.
        Set<Long> costAccounts = new HashSet<>(costRecords.size());
        Set<Long> bizBillIds = new HashSet<>(costRecords.size());
        for (DynamicObject costRecord : costRecords) {
            costAccounts.add(costRecord.getLong("costaccount"));
            bizBillIds.add(costRecord.getLong("bizbillid"));
        }
        // The two IN filters also match mixed pairs, such as account A with a bill of account B.
        // The composite-key lookup later keeps only exact pairs.
        final QFilter q = new QFilter("costaccount", "in", costAccounts);
        q.and("bizbillid", "in", bizBillIds);
        q.and("isdischargevoucher", "=", '1');
        q.and("issplitcreate", "=", '1'); // 只查询拆分生成的冲回单据
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", "id,costaccount,bizbillid,billno", q.toArray(), null)) {
            for (Row row : dataSet) {
                // Key format is account_bill. For example, costaccount 100 and bizbillid 200 give
                // "100_200", built the same way at the lookup below.
                String key = row.getLong("costaccount") + "_" + row.getLong("bizbillid");
                List<String> billNoList = billMap.get(key);
                if (billNoList == null) {
                    billNoList = new ArrayList<>(16);
                    billMap.put(key, billNoList);
                }
                billNoList.add(row.getString("billno"));
            }
        }

        // CostRecord是否已产生冲回，若产生冲回则不允许删除暂估凭证
        for (DynamicObject costRecord : costRecords) {
            // Discharge types other than these two skip the period and bill checks and reach only
            // helper.doTempValidate.
            String dischargeType = costRecord.getString("dischargetype");

            if (DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType)) {
                // compareVoucherPeriod relies on voucher being loaded whenever vocherPeriodMap is
                // null, which the early return above ensures.
                if (compareVoucherPeriod(costRecord, voucherId, voucher, helper.getAllCurPeriod(), vocherPeriodMap)) {
                    return ResManager.loadKDString("冲回方式为“月初一次冲回”，暂估凭证的期间小于成本账簿的当前期间。",
                            "DeleteVoucherValidHelper_1", "fi-cal-common");
                }
            } else if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)) {
                if (compareVoucherPeriod(costRecord, voucherId, voucher, helper.getAllCurPeriod(), vocherPeriodMap)) {
                    return ResManager.loadKDString("冲回方式为“单到冲回”，暂估凭证的期间小于成本账簿的当前期间。",
                            "DeleteVoucherValidHelper_2", "fi-cal-common");
                }

                String key = costRecord.getLong("costaccount") + "_" + costRecord.getLong("bizbillid");
                List<String> billNoList = billMap.get(key);
                // Bill numbers are joined with commas and the trailing one is cut off. For
                // example, ["A","B"] builds "A,B," and then "A,B". The non-empty check keeps the
                // substring length at zero or more.
                if (billNoList != null && !billNoList.isEmpty()) {
                    StringBuilder billNos = new StringBuilder();
                    for (String billno : billNoList) {
                        billNos.append(billno).append(",");
                    }
                    return String.format(ResManager.loadKDString("单据编号：%1$s已生成冲回凭证，不允许删除暂估凭证。", "DataCheckConstant_10", "fi-cal-common"), billNos.substring(0, billNos.length() - 1));
                }
            }

            // Reached only when the discharge-specific checks above found nothing, so the helper
            // check runs last for each record.
            String error = helper.doTempValidate(costRecord);
            if (error != null) {
                return error;
            }
        }

        return null;
    }


    public String doDischargeValidate(DynamicObjectCollection costRecords, long voucherId, PeriodVoucherValidHelper helper) {
        DynamicObject voucher = null;
        try {
            voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher", "id");
        } catch (Exception e) {
            WriteLogHelper.writeErrorLog(logger, e);
        }
        if (voucher == null) {
            return ResManager.loadKDString("选中的单据尚未生成冲回凭证或凭证已删除。", "DeleteVoucherValidHelper_12", "fi-cal-common");
        }

        if (costRecords == null) {
            return ResManager.loadKDString("选中的单据未生成冲回凭证。",
                    "DeleteVoucherValidHelper_7", "fi-cal-common");
        }

        for (DynamicObject costRecord : costRecords) {
            String dischargeType = costRecord.getString("dischargetype");
            boolean isInitBill = costRecord.getBoolean("isinitbill");
            boolean isSplitCreate = costRecord.getBoolean("issplitcreate");
            if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType) || (DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType) && isInitBill && !isSplitCreate)) {
                String error = helper.doDischargeValidate(costRecord);
                if (error != null) {
                    return error;
                }
            } else {
                return ResManager.loadKDString("不允许手工删除系统自动生成的冲回凭证。",
                        "DeleteVoucherValidHelper_4", "fi-cal-common");
            }
        }

        return null;
    }

    /**
     * Same sequence as doValidate, but each record goes through the sales carry-over check with
     * true.
     */
    public String doCarryOverValidate(DynamicObjectCollection costRecords, long voucherId, PeriodVoucherValidHelper voucherHelper) {
        DynamicObject voucher = null;
        try {
            voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher", "id");
        } catch (Exception e) {
            WriteLogHelper.writeErrorLog(logger, e);
        }
        if (voucher == null) {
            return ResManager.loadKDString("选中的单据尚未生成结转凭证或凭证已删除。", "DeleteVoucherValidHelper_13", "fi-cal-common");
        }

        if (costRecords == null) {
            return ResManager.loadKDString("选中的单据未生成结转凭证。",
                    "DeleteVoucherValidHelper_8", "fi-cal-common");
        }
        // Stops at the first record whose carry-over check fails, so later records are not
        // checked.
        for (DynamicObject costRecord : costRecords) {
            String error = voucherHelper.doSaleCarryOverValidate(costRecord, true);
            if (error != null) {
                return error;
            }
        }

        return null;
    }

    /**
     * Same sequence as doValidate, but each record goes through the fee-voucher check with true.
     */
    public String doFeeValidate(DynamicObjectCollection costRecords, long voucherId, PeriodVoucherValidHelper helper) {
        DynamicObject voucher = null;
        try {
            voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher", "id");
        } catch (Exception e) {
            WriteLogHelper.writeErrorLog(logger, e);
        }
        if (voucher == null) {
            return ResManager.loadKDString("选中的单据尚未生成费用凭证或凭证已删除。", "DeleteVoucherValidHelper_14", "fi-cal-common");
        }

        if (costRecords == null) {
            return ResManager.loadKDString("选中的单据未生成费用凭证。",
                    "DeleteVoucherValidHelper_9", "fi-cal-common");
        }

        // Returns the helper's message for the first failing record; an empty collection passes
        // with null.
        for (DynamicObject costRecord : costRecords) {
            String error = helper.doFeeValidate(costRecord, true);
            if (error != null) {
                return error;
            }
        }

        return null;
    }

    /**
     * CostRecord对应单据生成的凭证期间，与单据所在成本账簿的当前期间进行比较
     *
     * @param costRecord
     * @param voucherId
     * @param voucher
     * @param allCurPeriod
     * @param vocherPeriodMap
     * @return 凭证期间小于成本账簿当前期间时返回true
     */
    private boolean compareVoucherPeriod(DynamicObject costRecord, long voucherId, DynamicObject voucher, Map<Long, DynamicObject> allCurPeriod, Map<Long, DynamicObject> vocherPeriodMap) {
        Long costAccount = costRecord.getLong("costAccount");
        DynamicObject vocherPeriod = null;
        // A null map means the period comes from the loaded voucher, which the caller has already
        // made sure is non-null.
        if (null == vocherPeriodMap) {
            vocherPeriod = voucher.getDynamicObject("period");
        } else {
            vocherPeriod = vocherPeriodMap.get(voucherId);
        }
        // The current period is looked up by the record's cost account in the map from
        // helper.getAllCurPeriod.
        DynamicObject curPeriod = allCurPeriod.get(costAccount);
        // True only for an exact -1 from compare2period; any other result lets validation
        // continue.
        return PeriodHelper.compare2period(vocherPeriod, curPeriod) == -1;
    }

    /**
     * Returns the map built by the constructor or set later; it stays null for a no-arg instance
     * until set.
     */
    public Map<Long, DynamicObjectCollection> getVoucherRecordColMap() {
        return this.voucherRecordColMap;
    }

    /**
     * Replaces the voucher-to-record map, so a no-arg instance can be given a map built elsewhere.
     */
    public void setVoucherRecordColMap(Map<Long, DynamicObjectCollection> voucherRecordColMap) {
        this.voucherRecordColMap = voucherRecordColMap;
    }

}
