/*
 * Decides whether a cost record may have a voucher generated or deleted. It compares the record's
 * booking or write-off date with its cost account's current period, and filters on discharge type,
 * write-off status or type, split creation and source entity number. The constructor loads two
 * things once: a map from cost account id to current period, and the set of purchase-type entity
 * numbers. Every check method reads these shared fields. Each method returns null when the record
 * passes, or else the localized message of the first rule it breaks. doValidate sends purchase
 * entities through its own rules, the two sale entity numbers to doSaleIssueValidate, and anything
 * else to doOtherValidate.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.DischargeTypeEnum;

/**
 * 凭证校验逻辑帮助类
 *
 */
public class PeriodVoucherValidHelper {

    /**
     * Resource project passed to every ResManager.loadKDString call so the messages are looked up
     * in one place.
     */
    private static final String CALCOMMONENTITY = "fi-cal-common";

    /**
     * Maps a cost account id to that account's current period. Every check reads begindate or
     * enddate from it, and a missing key yields an error message rather than an exception.
     */
    private Map<Long, DynamicObject> allCurPeriod = new HashMap<>();

    /**
     * Entity numbers treated as purchase documents. Membership decides which rule set a record
     * falls into in doValidate, doTempValidate, doDischargeValidate and doFeeValidate.
     */
    private Set<String> purBills;

    /**
     * Periods and entity numbers are loaded once here so a batch of records can be checked without
     * repeated lookups. Accounts not in costAccountIdSet later fail with the missing-period
     * message.
     */
    public PeriodVoucherValidHelper(Set<Long> costAccountIdSet){
        init(costAccountIdSet);
    }

    /**
     * Must run before any check, since every check reads allCurPeriod and most read purBills.
     */
    private void init(Set<Long> costAccountIdSet){
        this.allCurPeriod = PeriodHelper.getCurrentPeriods(costAccountIdSet);
        purBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
        // The numbers of the second setting are added into the set returned for the first, so
        // purBills covers both kinds of purchase entity.
        purBills.addAll(CommonSettingHelper.getBizEntityNumbers("ominbiztype"));
    }

    /**
     * 生成凭证时校验
     *
     */
    public String doValidate(DynamicObject costRecord,boolean isDeleteVoucher){
        // costaccount may arrive as a loaded object or as a bare id. Any other form leaves the id
        // at 0, which finds no period unless the map holds key 0.
        Object costAccount = costRecord.get("costaccount");
        long costAccountId = 0;
        if(costAccount instanceof DynamicObject){
            costAccountId = ((DynamicObject)costAccount).getLong("id");
        }else if(costAccount instanceof Long){
            costAccountId = (Long)costAccount;
        }
        Date writeoffTime = costRecord.getDate("writeoffdate");
        String dischargeType = costRecord.getString("dischargetype");
        String writeoffType = costRecord.getString("writeofftype");
        Object bizEntityObject = costRecord.get("bizentityobject");
        boolean issplitcreate = costRecord.getBoolean("issplitcreate");
        String bizEntityObjectNumber = null;
        // bizentityobject may likewise be an object carrying a number or the number string itself;
        // otherwise the number stays null.
        if(bizEntityObject instanceof DynamicObject){
            bizEntityObjectNumber = ((DynamicObject) bizEntityObject).getString("number");
        }else if(bizEntityObject instanceof String){
            bizEntityObjectNumber = (String)bizEntityObject ;
        }
        // A null or unknown entity number skips the purchase rules and is routed by the else block
        // below.
        if(purBills != null && purBills.contains(bizEntityObjectNumber)){
            // Only UNCLEAR discharge combined with split creation is rejected here; UNCLEAR alone
            // goes on to the period checks.
            if(DischargeTypeEnum.UNCLEAR.getValue().equals(dischargeType)&&issplitcreate){
                return ResManager.loadKDString("生成正式凭证要求当冲回方式为“差额调整”时，不能是拆单生成。", "PeriodVoucherValidHelper_20",
                        CALCOMMONENTITY, new Object[0]);
            }
            // The period is looked up only after the split check, so that rule's message takes
            // priority over a missing period.
            DynamicObject curPeriod = allCurPeriod.get(costAccountId);
            if(curPeriod == null){
                return ResManager.loadKDString("未获取到成本账簿的当前期间。", "PeriodVoucherValidHelper_5",
                        CALCOMMONENTITY, new Object[0]);
            }
            // For begin-period or bill-come discharge with write-off type "A", the write-off date
            // must not precede the current period's begin date. The delete flag changes only which
            // message is returned.
            if((DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType)||DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType))&&"A".equals(writeoffType)){
                Date beginDate = curPeriod.getDate("begindate");
                if(writeoffTime.compareTo(beginDate)<0){
                    if(isDeleteVoucher){
                        return ResManager.loadKDString("冲回方式为月初一次冲回/单到冲回且核销类型为红蓝核销时，不能删除核算已结账期间的凭证。", "PeriodVoucherValidHelper_22",
                                CALCOMMONENTITY, new Object[0]);
                    }
                    return ResManager.loadKDString("冲回方式为“月初一次冲回、单到冲回”且核销类型为“红蓝核销”时，核销日期必须大于等于当前期间。", "PeriodVoucherValidHelper_0",
                            CALCOMMONENTITY, new Object[0]);
                }
            }
            // The bookdate check runs unless discharge is begin-period or bill-come and write-off
            // type is "B". Example: BILLCOMECLEAR with "A" must pass the write-off check above and
            // also this one; BILLCOMECLEAR with "B" goes to the else branch and is judged by
            // write-off date only.
            if(!(DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType)||DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType))||!"B".equals(writeoffType)){
                Date bookDate = costRecord.getDate("bookdate");
                Date beginDate = curPeriod.getDate("begindate");
                // When this database parameter is true, a booking date before the current period
                // is accepted.
                Boolean allocHisGenVoucher = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.HISPERI_TOCURENTPERI_VOUCHER);
                if(bookDate.compareTo(beginDate)<0&&!allocHisGenVoucher){
                    if(isDeleteVoucher){
                        return ResManager.loadKDString("凭证来源系统为存货核算，不能删除核算已结账期间的凭证。", "PeriodVoucherValidHelper_21",
                                CALCOMMONENTITY, new Object[0]);
                    }
                    return ResManager.loadKDString("记账日期必须大于等于当前期间。", "PeriodVoucherValidHelper_2",
                            CALCOMMONENTITY, new Object[0]);
                }
            }else{
                // This branch ignores the database parameter, so an early write-off date fails
                // even when historical periods are allowed.
                Date beginDate = curPeriod.getDate("begindate");
                if(writeoffTime.compareTo(beginDate)<0){
                    if(isDeleteVoucher){
                        return ResManager.loadKDString("冲回方式为月初一次冲回/单到冲回且核销类型为发票核销时，不能删除核算已结账期间的凭证。", "PeriodVoucherValidHelper_23",
                                CALCOMMONENTITY, new Object[0]);
                    }
                    return ResManager.loadKDString("冲回方式为“月初一次冲回、单到冲回”且核销类型为“发票核销”时，核销日期必须大于等于当前期间。", "PeriodVoucherValidHelper_15",
                            CALCOMMONENTITY, new Object[0]);
                }
            }
            // All purchase rules passed.
            return null;
        }
        else {
            // Sales out and sales return numbers use the sale check; every other non-purchase
            // entity uses doOtherValidate, which applies the same bookdate rule with the same
            // messages.
            if("im_saloutbill".equals(bizEntityObjectNumber)||"im_salreturnbill".equals(bizEntityObjectNumber)){
                return doSaleIssueValidate(costRecord, isDeleteVoucher);
            }
            return doOtherValidate(costRecord,isDeleteVoucher);
        }
    }

    /**
     * 生成暂估凭证时校验
     *
     */
    public String doTempValidate(DynamicObject costRecord){
        // The temporary-voucher check has no delete variant; it is used only when generating.
        Object costAccount = costRecord.get("costaccount");
        long costAccountId = 0;
        String costAccountNumber = null;
        if(costAccount instanceof DynamicObject){
            costAccountId = ((DynamicObject)costAccount).getLong("id");
            // Reading the number may fail when the loaded object lacks it. Any exception is
            // swallowed and leaves costAccountNumber null, so the message below shows the id
            // instead.
            try {
                costAccountNumber = ((DynamicObject) costAccount).getString("number");
            } catch (Exception e) {
                //异常不处理
            }
        }else if(costAccount instanceof Long){
            costAccountId = (Long)costAccount;
        }
        Date bookdate = costRecord.getDate("bookdate");
        DynamicObject curPeriod = allCurPeriod.get(costAccountId);
        if(curPeriod == null){
            // Prefers a non-empty account number and otherwise falls back to the numeric id, e.g.
            // 1001, to fill the message's first placeholder.
            Object input = costAccountNumber != null && !costAccountNumber.isEmpty() ? costAccountNumber : costAccountId;
            return String.format(ResManager.loadKDString("成本账簿（%1$s）未结束初始化。", "PeriodVoucherValidHelper_26",
                    CALCOMMONENTITY, new Object[0]), input);
        }
        // Temporary vouchers test the period's end date, not its begin date, so the booking date
        // must not be later than the current period.
        Date endDate = curPeriod.getDate("enddate");
        String dischargeType = costRecord.getString("dischargetype");
        String writeoffStatus = costRecord.getString("writeoffstatus");
        boolean isInitBill = costRecord.getBoolean("isinitbill");
        // Records whether an accepted combination matched. Records matching none, including every
        // non-purchase entity, fail at the end with the filter message.
        boolean isContain = false;
        Object bizEntityObject = costRecord.get("bizentityobject");
        String bizEntityObjectNumber = null;
        if(bizEntityObject instanceof DynamicObject){
            bizEntityObjectNumber = ((DynamicObject) bizEntityObject).getString("number");
        }else if(bizEntityObject instanceof String){
            bizEntityObjectNumber = (String)bizEntityObject ;
        }
        if(purBills != null && purBills.contains(bizEntityObjectNumber)){
            if(DischargeTypeEnum.UNCLEAR.getValue().equals(dischargeType)){
                return ResManager.loadKDString("冲回方式为“差额调整”时，不支持生成暂估凭证。", "PeriodVoucherValidHelper_6",
                        CALCOMMONENTITY, new Object[0]);
            }
            // A write-off status of "B" or an empty string is treated alike here and in the
            // bill-come branch.
            if(DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType)&&("B".equals(writeoffStatus)||"".equals(writeoffStatus))){
                isContain = true;
                if(bookdate.compareTo(endDate)>0){
                    return ResManager.loadKDString("冲回方式为“月初一次冲回”且核销状态为“未核销”时，记账日期必须小于等于当前期间。", "PeriodVoucherValidHelper_7",
                            CALCOMMONENTITY, new Object[0]);
                }
            }
            if(DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)&&("B".equals(writeoffStatus)||"".equals(writeoffStatus))){
                isContain = true;
                // Initial bills under bill-come discharge are accepted whatever their booking
                // date.
                if(!isInitBill && bookdate.compareTo(endDate)>0){
                    return ResManager.loadKDString("冲回方式为“单到冲回”下，暂估凭证必须满足以下条件：“核销状态为“未核销”且初始化单据标识为“否且记账日期大于等于当前期间”，该单不满足“记账日期大于等于当前期间”。", "PeriodVoucherValidHelper_8",
                            CALCOMMONENTITY, new Object[0]);
                }
            }
        }
        if(!isContain){
            return ResManager.loadKDString("该记录不符合暂估凭证的过滤规则，不能生成暂估凭证。", "PeriodVoucherValidHelper_11",
                    CALCOMMONENTITY, new Object[0]);
        }
        return null;
    }

    /**
     * 生成冲回凭证校验
     */
    public String doDischargeValidate(DynamicObject costRecord){
        Object costAccount = costRecord.get("costaccount");
        long costAccountId = 0;
        if(costAccount instanceof DynamicObject){
            costAccountId = ((DynamicObject)costAccount).getLong("id");
        }else if(costAccount instanceof Long){
            costAccountId = (Long)costAccount;
        }
        // Read from the record but compared only in the bill-come branch below.
        Date writeoffTime = costRecord.getDate("writeoffdate");
        String dischargeType = costRecord.getString("dischargetype");
        boolean isTempVoucher = costRecord.getBoolean("istempvoucher");
        String writeoffStatus = costRecord.getString("writeoffstatus");
        boolean issplitcreate = costRecord.getBoolean("issplitcreate");
        boolean isContain = false;
        Object bizEntityObject = costRecord.get("bizentityobject");
        String bizEntityObjectNumber = null;
        if(bizEntityObject instanceof DynamicObject){
            bizEntityObjectNumber = ((DynamicObject) bizEntityObject).getString("number");
        }else if(bizEntityObject instanceof String){
            bizEntityObjectNumber = (String)bizEntityObject ;
        }
        if(purBills != null && purBills.contains(bizEntityObjectNumber)){
            if(DischargeTypeEnum.UNCLEAR.getValue().equals(dischargeType)){
                return ResManager.loadKDString("冲回方式为“差额调整”时，不支持生成冲回凭证。", "PeriodVoucherValidHelper_9",
                        CALCOMMONENTITY, new Object[0]);
            }
            // Only this combination needs the current period. The begin-period case below does no
            // lookup, so a missing period does not block it.
            if(isTempVoucher&&DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)&&"A".equals(writeoffStatus)){
                isContain = true;
                DynamicObject curPeriod = allCurPeriod.get(costAccountId);
                if(curPeriod == null){
                    return ResManager.loadKDString("未获取到成本账簿的当前期间。", "PeriodVoucherValidHelper_5",
                            CALCOMMONENTITY, new Object[0]);
                }
                Date beginDate = curPeriod.getDate("begindate");
                if(writeoffTime.compareTo(beginDate)<0){
                    return ResManager.loadKDString("冲回方式为“单到冲回”且暂估标识为“是”且核销状态为“已核销”时，核销日期必须大于等于当前期间。", "PeriodVoucherValidHelper_1",
                            CALCOMMONENTITY, new Object[0]);
                }
            }
            // Begin-period discharge qualifies whenever the record was not split-created, with no
            // date check. Example: BEGINPERIODCLEAR with issplitcreate false returns null.
            if(DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType)&&!issplitcreate){
                isContain = true;
            }
        }
        if(!isContain){
            return ResManager.loadKDString("该记录不符合冲回凭证的过滤规则，不能生成冲回凭证。", "PeriodVoucherValidHelper_12",
                    CALCOMMONENTITY, new Object[0]);
        }
        return null;
    }

    /**
     * 生成销售出库单和销售退货单凭证时校验
     *
     */
    public String doSaleIssueValidate(DynamicObject costRecord,boolean isDeleteVoucher){
        // Does not check the entity number itself; it relies on the caller, such as doValidate, to
        // pass only sale records.
        Object costAccount = costRecord.get("costaccount");
        long costAccountId = 0;
        if(costAccount instanceof DynamicObject){
            costAccountId = ((DynamicObject)costAccount).getLong("id");
        }else if(costAccount instanceof Long){
            costAccountId = (Long)costAccount;
        }
        Date bookDate = costRecord.getDate("bookdate");
        DynamicObject curPeriod = allCurPeriod.get(costAccountId);
        if(curPeriod == null){
            return ResManager.loadKDString("未获取到成本账簿的当前期间。", "PeriodVoucherValidHelper_5",
                    CALCOMMONENTITY, new Object[0]);
        }
        Date beginDate = curPeriod.getDate("begindate");
        Boolean allocHisGenVoucher = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.HISPERI_TOCURENTPERI_VOUCHER);
        // Example: bookdate in the previous month with begin date the first of the current month
        // fails while the parameter is false and passes once it is true.
        if(bookDate.compareTo(beginDate)<0&&!allocHisGenVoucher){
            if(isDeleteVoucher){
                return ResManager.loadKDString("凭证来源系统为存货核算，不能删除核算已结账期间的凭证。", "PeriodVoucherValidHelper_21",
                        CALCOMMONENTITY, new Object[0]);
            }
            return ResManager.loadKDString("记账日期必须大于等于当前期间。", "PeriodVoucherValidHelper_2",
                    CALCOMMONENTITY, new Object[0]);
        }
        return null;
    }

    /**
     * 生成销售结转单凭证时校验
     *
     */
    public String doSaleCarryOverValidate(DynamicObject costRecord,boolean isDeleteVoucher){
        Object costAccount = costRecord.get("costaccount");
        long costAccountId = 0;
        if(costAccount instanceof DynamicObject){
            costAccountId = ((DynamicObject)costAccount).getLong("id");
        }else if(costAccount instanceof Long){
            costAccountId = (Long)costAccount;
        }
        Date writeOffDate = costRecord.getDate("writeoffdate");
        // The period is looked up before the entity filter, so the missing-period message wins
        // even for records that would fail the filter.
        DynamicObject curPeriod = allCurPeriod.get(costAccountId);
        if(curPeriod == null){
            return ResManager.loadKDString("未获取到成本账簿的当前期间。", "PeriodVoucherValidHelper_5",
                    CALCOMMONENTITY, new Object[0]);
        }
        Date beginDate = curPeriod.getDate("begindate");
        String writeoffstatus = costRecord.getString("writeoffstatus");
        String writeoffType = costRecord.getString("writeofftype");
        boolean isContain = false;
        Object bizEntityObject = costRecord.get("bizentityobject");
        String bizEntityObjectNumber = null;
        if(bizEntityObject instanceof DynamicObject){
            bizEntityObjectNumber = ((DynamicObject) bizEntityObject).getString("number");
        }else if(bizEntityObject instanceof String){
            bizEntityObjectNumber = (String)bizEntityObject ;
        }
        if("im_saloutbill".equals(bizEntityObjectNumber)||"im_salreturnbill".equals(bizEntityObjectNumber)){
            // Only write-off status "A" with write-off type "B" qualifies, and the date compared
            // is the write-off date rather than the booking date.
            if("A".equals(writeoffstatus)&&"B".equals(writeoffType)){
                isContain = true;
                Boolean allocHisGenVoucher = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.HISPERI_TOCURENTPERI_VOUCHER);
                if(writeOffDate.compareTo(beginDate)<0&&!allocHisGenVoucher){
                    if(isDeleteVoucher){
                        return ResManager.loadKDString("核销日期小于核算当前期间，不能删除核算已结账期间的凭证。", "PeriodVoucherValidHelper_25",
                                CALCOMMONENTITY, new Object[0]);
                    }
                    return ResManager.loadKDString("核销日期必须大于等于当前期间。", "PeriodVoucherValidHelper_3",
                            CALCOMMONENTITY, new Object[0]);
                }
            }
        }
        if(!isContain){
            return ResManager.loadKDString("该记录不符合结转凭证的过滤规则，不能生成结转凭证。", "PeriodVoucherValidHelper_13",
                    CALCOMMONENTITY, new Object[0]);
        }
        return null;
    }


    /**
     * 生成费用分摊单凭证时校验
     *
     */
    public String doFeeValidate(DynamicObject costRecord,boolean isDeleteVoucher){
        Object costAccount = costRecord.get("costaccount");
        long costAccountId = 0;
        if(costAccount instanceof DynamicObject){
            costAccountId = ((DynamicObject)costAccount).getLong("id");
        }else if(costAccount instanceof Long){
            costAccountId = (Long)costAccount;
        }
        Date bookDate = costRecord.getDate("bookdate");
        String dischargeType = costRecord.getString("dischargetype");
        boolean issplitcreate = costRecord.getBoolean("issplitcreate");
        String calbilltype = costRecord.getString("calbilltype");
        boolean isContain = false;
        Object bizEntityObject = costRecord.get("bizentityobject");
        String bizEntityObjectNumber = null;
        if(bizEntityObject instanceof DynamicObject){
            bizEntityObjectNumber = ((DynamicObject) bizEntityObject).getString("number");
        }else if(bizEntityObject instanceof String){
            bizEntityObjectNumber = (String)bizEntityObject ;
        }
        //只允许采购类单据、冲回方式不为差额调整、非拆单生成且为入库的记录生成费用凭证
        if(purBills != null && purBills.contains(bizEntityObjectNumber)
                && !DischargeTypeEnum.UNCLEAR.getValue().equals(dischargeType) && !issplitcreate
                &&"IN".equals(calbilltype)) {
            // Set before the period lookup, so both errors below take priority over the filter
            // message for qualifying records.
            isContain = true;
            DynamicObject curPeriod = allCurPeriod.get(costAccountId);
            if(curPeriod == null){
                return ResManager.loadKDString("未获取到成本账簿的当前期间。", "PeriodVoucherValidHelper_5",
                        CALCOMMONENTITY, new Object[0]);
            }
            Date beginDate = curPeriod.getDate("begindate");
            Boolean allocHisGenVoucher = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.HISPERI_TOCURENTPERI_VOUCHER);
            // The same bookdate rule as the other checks, with messages specific to fee vouchers.
            if(bookDate.compareTo(beginDate)<0&&!allocHisGenVoucher){
                if(isDeleteVoucher){
                    return ResManager.loadKDString("冲回方式不等于差额调整时，不能删除核算已结账期间的凭证。", "PeriodVoucherValidHelper_24",
                            CALCOMMONENTITY, new Object[0]);
                }
                return ResManager.loadKDString("冲回方式不等于“差额调整”时，记账日期必须大于等于当前期间。", "PeriodVoucherValidHelper_4",
                        CALCOMMONENTITY, new Object[0]);
            }
        }
        if(!isContain){
            return ResManager.loadKDString("该记录不符合费用凭证的过滤规则，不能生成费用凭证。", "PeriodVoucherValidHelper_14",
                    CALCOMMONENTITY, new Object[0]);
        }
        return null;
    }
    /**
     * 生成其他单据凭证时校验
     *
     */
    public String doOtherValidate(DynamicObject costRecord,boolean isDeleteVoucher){
        Object costAccount = costRecord.get("costaccount");
        long costAccountId = 0;
        if(costAccount instanceof DynamicObject){
            costAccountId = ((DynamicObject)costAccount).getLong("id");
        }else if(costAccount instanceof Long){
            costAccountId = (Long)costAccount;
        }
        Date bookDate = costRecord.getDate("bookdate");
        // Fallback for entities that are neither purchase nor sale, reached from doValidate or
        // called directly.
        DynamicObject curPeriod = allCurPeriod.get(costAccountId);
        if(curPeriod == null){
            return ResManager.loadKDString("未获取到成本账簿的当前期间。", "PeriodVoucherValidHelper_5",
                    CALCOMMONENTITY, new Object[0]);
        }
        Date beginDate = curPeriod.getDate("begindate");
        Boolean allocHisGenVoucher = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.HISPERI_TOCURENTPERI_VOUCHER);
        if(bookDate.compareTo(beginDate)<0&&!allocHisGenVoucher){
            if(isDeleteVoucher){
                return ResManager.loadKDString("凭证来源系统为存货核算，不能删除核算已结账期间的凭证。", "PeriodVoucherValidHelper_21",
                        CALCOMMONENTITY, new Object[0]);
            }
            return ResManager.loadKDString("记账日期必须大于等于当前期间。", "PeriodVoucherValidHelper_2",
                    CALCOMMONENTITY, new Object[0]);
        }
        return null;
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes to the map affect later checks.
     */
    public Map<Long, DynamicObject> getAllCurPeriod() {
        return allCurPeriod;
    }

    /**
     * Replaces the map the constructor loaded; later checks look up periods in the new map, and
     * ids missing from it fail with the missing-period message.
     */
    public void setAllCurPeriod(Map<Long, DynamicObject> allCurPeriod) {
        this.allCurPeriod = allCurPeriod;
    }
}
