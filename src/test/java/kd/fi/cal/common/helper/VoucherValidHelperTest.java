/*
 * Checks the period rules applied when vouchers are generated from cost records
 * (PeriodVoucherValidHelper) and when they are deleted (DeleteVoucherValidHelper). seed makes
 * March 2024 the current period of accounts 101 and 102, links two vouchers to cost records and
 * registers a purchase business type. Each test then builds cost records and reads back a message,
 * where null means the record passes. The delete checks take the shared period helper h as an
 * argument and get their current periods from it.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.ParamsHelperTest.rec;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Date;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.fi.cal.common.enums.DischargeTypeEnum;

class VoucherValidHelperTest {

    private static final String UNCLEAR = DischargeTypeEnum.UNCLEAR.getValue();
    private static final String BEGIN = DischargeTypeEnum.BEGINPERIODCLEAR.getValue();
    private static final String BILLCOME = DischargeTypeEnum.BILLCOMECLEAR.getValue();
    private DynamicObject feb;
    private DynamicObject mar;
    private PeriodVoucherValidHelper h;

    /** Purchase bills: im_purinbill; account 101 in March 2024 (initialisation ended), 102 still initialising; vouchers 5001 (Feb, from payables) and 5002 (Mar). */
    @BeforeEach
    void seed() {
        Host.reset();
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("cal_setting");
        s.set("id", CommonSettingHelper.ID);
        // Marks im_purinbill as a purchase business type; temp vouchers are refused for other
        // entities.
        s.getDynamicObjectCollection("purbiztype").addNew().set("fbasedataid", rec("bd_biztype", "number", "im_purinbill"));
        SaveServiceHelper.save(new DynamicObject[] {s});
        feb = rec("bd_period", "id", 8L, "begindate", day(2, 1), "enddate", day(2, 29), "periodyear", 2024, "periodnumber", 2);
        mar = rec("bd_period", "id", 9L, "begindate", day(3, 1), "enddate", day(3, 31), "periodyear", 2024, "periodnumber", 3);
        DynamicObject sys = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        for (long acct = 101; acct <= 102; acct++) {
            DynamicObject row = sys.getDynamicObjectCollection("entry").addNew();
            row.set("costaccount", rec("cal_bd_costaccount", "id", acct, "number", "B" + acct));
            row.set("currentperiod", mar);
            // Both accounts get March, but only the row of 101 is enabled; 102 is later reported
            // as having no current period.
            row.set("isenabled", acct == 101);
        }
        SaveServiceHelper.save(new DynamicObject[] {sys});
        rec("gl_voucher", "id", 5001L, "period", feb);
        rec("gl_voucher", "id", 5002L, "period", mar);
        // Voucher 5001 comes from cost record 7001 with source C, and 5002 from 7002 with source
        // A.
        rec("cal_voucher", "voucherid", 5001L, "costrecordid", 7001L, "vouchersource", "C");
        rec("cal_voucher", "voucherid", 5002L, "costrecordid", 7002L, "vouchersource", "A");
        record(7001L, "CR1", "im_purinbill", "bookdate", day(2, 20));
        record(7002L, "CR2", "im_otherinbill", "bookdate", day(3, 5));
        h = new PeriodVoucherValidHelper(Set.of(101L, 102L));
    }

    private static Date day(int month, int day) {
        return Date.valueOf(String.format("2024-%02d-%02d", month, day));
    }

    /**
     * Saves a cost record of account 101 and bizbillid 2002 for the delete lookups; extra kv pairs
     * set further fields.
     */
    private static DynamicObject record(long id, String billNo, String entity, Object... kv) {
        DynamicObject r = rec("cal_costrecord", "id", id, "billno", billNo, "bizbillid", 2002L,
                "costaccount", BusinessDataServiceHelper.loadSingle(101L, "cal_bd_costaccount"),
                "bizentityobject", rec("bos_entityobject", "id", entity, "number", entity));
        for (int i = 0; i < kv.length; i += 2) {
            r.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {r});
        return r;
    }

    /** An unsaved cost record of account 101, as the voucher checks read it. */
    private static DynamicObject rec101(String entity, Object... kv) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
        // The account is given by id here; accountWithoutCurrentPeriod sets a loaded object
        // instead.
        r.set("costaccount", 101L);
        r.set("bizbillid", 2002L);
        r.set("bizentityobject", rec("bos_entityobject", "id", entity, "number", entity));
        for (int i = 0; i < kv.length; i += 2) {
            r.set((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    private static DynamicObjectCollection col(DynamicObject... recs) {
        DynamicObjectCollection c = new DynamicObjectCollection();
        c.addAll(Arrays.asList(recs));
        return c;
    }

    @Test
    void periodChecks() {
        DynamicObject other = rec101("im_otherinbill", "bookdate", day(2, 28));
        // Feb 28 lies before the March period; with the second argument true, the check reports
        // the deletion rule instead.
        assertEquals("记账日期必须大于等于当前期间。", h.doValidate(other, false));
        assertEquals("凭证来源系统为存货核算，不能删除核算已结账期间的凭证。", h.doValidate(other, true));
        // The first day of the period passes, so the bound is inclusive.
        other.set("bookdate", day(3, 1));
        assertNull(h.doValidate(other, false));
        // For this purchase record the write-off date is checked too, even though the book date of
        // Mar 5 is in the period.
        DynamicObject pur = rec101("im_purinbill", "dischargetype", BILLCOME, "writeofftype", "A", "writeoffdate", day(2, 15), "bookdate", day(3, 5));
        assertTrue(h.doValidate(pur, false).contains("核销日期必须大于等于当前期间"));
        pur.set("writeoffdate", day(3, 2));
        assertNull(h.doValidate(pur, false));
        assertTrue(h.doValidate(rec101("im_purinbill", "dischargetype", UNCLEAR, "issplitcreate", true), false).contains("不能是拆单生成"));
        DynamicObject temp = rec101("im_purinbill", "dischargetype", BEGIN, "writeoffstatus", "B", "bookdate", day(4, 2));
        // Temp vouchers have an upper bound instead: the book date must not pass Mar 31.
        assertTrue(h.doTempValidate(temp).contains("记账日期必须小于等于当前期间"));
        temp.set("bookdate", day(3, 31));
        assertNull(h.doTempValidate(temp));
        assertTrue(h.doTempValidate(rec101("im_otherinbill", "bookdate", day(3, 5))).contains("不能生成暂估凭证"));
        assertNull(h.doDischargeValidate(rec101("im_purinbill", "dischargetype", BEGIN)));
        assertTrue(h.doDischargeValidate(rec101("im_purinbill", "dischargetype", UNCLEAR)).contains("不支持生成冲回凭证"));
        assertEquals("记账日期必须大于等于当前期间。", h.doSaleIssueValidate(rec101("im_saloutbill", "bookdate", day(2, 1)), false));
        DynamicObject carry = rec101("im_saloutbill", "writeoffstatus", "A", "writeofftype", "B", "writeoffdate", day(2, 10));
        assertEquals("核销日期必须大于等于当前期间。", h.doSaleCarryOverValidate(carry, false));
        // Fee vouchers check the book date of incoming records, while an OUT record is refused
        // outright.
        DynamicObject fee = rec101("im_purinbill", "dischargetype", BEGIN, "calbilltype", "IN", "bookdate", day(2, 10));
        assertTrue(h.doFeeValidate(fee, false).contains("记账日期必须大于等于当前期间"));
        fee.set("calbilltype", "OUT");
        assertTrue(h.doFeeValidate(fee, false).contains("不能生成费用凭证"));
        assertEquals("记账日期必须大于等于当前期间。", h.doOtherValidate(rec101("x", "bookdate", day(1, 1)), false));
    }

    @Test
    void accountWithoutCurrentPeriod() {
        DynamicObject r = rec101("im_otherinbill", "bookdate", day(3, 5));
        r.set("costaccount", BusinessDataServiceHelper.loadSingle(102L, "cal_bd_costaccount"));
        // The row of account 102 is not enabled, so no current period is found for it.
        assertEquals("未获取到成本账簿的当前期间。", h.doValidate(r, false));
        // The temp check names the account number and reports that initialisation has not ended.
        assertEquals("成本账簿（B102）未结束初始化。", h.doTempValidate(r));
    }

    @Test
    void historyPeriodParameterAllowsEarlierBookDate() {
        rec("cal_dbparam", "key", "hisperi_tocurentperi_voucher", "value", "true");
        // With this parameter set, a Jan 1 book date passes even with the second argument true.
        assertNull(h.doValidate(rec101("im_otherinbill", "bookdate", day(1, 1)), true));
    }

    @Test
    void deleteChecks() {
        // Maps each voucher to its cost records through the voucher links.
        DeleteVoucherValidHelper d = new DeleteVoucherValidHelper(Set.of(101L), Set.of(5001L, 5002L));
        Map<Long, DynamicObjectCollection> map = d.getVoucherRecordColMap();
        assertEquals("CR1", map.get(5001L).get(0).getString("billno"));
        assertEquals("CR2", map.get(5002L).get(0).getString("billno"));
        // Voucher 5001 has source C, which the message calls a payables write-back.
        assertEquals("由应付反写生成的正式凭证不允许手工删除。", d.doValidate(map.get(5001L), 5001L, true, h));
        // An id outside the loaded vouchers is reported as deleted.
        assertTrue(d.doValidate(map.get(5001L), 9999L, true, h).contains("凭证已删除"));
        // No cost records means the voucher was never generated.
        assertEquals("选中的单据未生成正式凭证。", d.doValidate(null, 5002L, true, h));
        DynamicObjectCollection full = QueryServiceHelper.query("cal_costrecord", DeleteVoucherValidHelper.costRecordSelect(),
                new QFilter("id", "=", 7002L).toArray());
        // Records read with costRecordSelect() carry the fields the delete check reads, and 7002
        // in March passes.
        assertNull(d.doValidate(full, 5002L, true, h));
        full.get(0).set("bookdate", day(2, 5));
        assertEquals("凭证来源系统为存货核算，不能删除核算已结账期间的凭证。", d.doValidate(full, 5002L, true, h));
        assertTrue(d.doFeeValidate(col(rec101("im_purinbill", "dischargetype", BEGIN, "calbilltype", "IN", "bookdate", day(2, 1))),
                5001L, h).contains("不能删除核算已结账期间的凭证"));
        assertTrue(d.doDischargeValidate(col(rec101("im_purinbill", "dischargetype", UNCLEAR)), 5001L, h).contains("不允许手工删除"));
        // An initial bill with begin-period discharge may be deleted.
        assertNull(d.doDischargeValidate(col(rec101("im_purinbill", "dischargetype", BEGIN, "isinitbill", true)), 5001L, h));
        DynamicObject carry = rec101("im_saloutbill", "writeoffstatus", "A", "writeofftype", "B", "writeoffdate", day(2, 10));
        assertTrue(d.doCarryOverValidate(col(carry), 5002L, h).contains("不能删除核算已结账期间的凭证"));
    }

    @Test
    void tempVoucherOfEarlierPeriodOrWithSplitDischarge() {
        DeleteVoucherValidHelper d = new DeleteVoucherValidHelper(Set.of(101L), Set.of(5001L));
        DynamicObject temp = rec101("im_purinbill", "dischargetype", BEGIN, "writeoffstatus", "B", "bookdate", day(3, 5));
        // Voucher 5001 is in February, before March; a period map entry for 5001 overrides the
        // February period and the check passes.
        assertTrue(d.doTempValidate(col(temp), 5001L, h, null).contains("暂估凭证的期间小于成本账簿的当前期间"));
        assertNull(d.doTempValidate(col(temp), 5002L, h, null));
        assertNull(d.doTempValidate(col(temp), 5001L, h, Map.of(5001L, mar)));
        temp.set("dischargetype", BILLCOME);
        assertNull(d.doTempValidate(col(temp), 5001L, h, Map.of(5001L, mar)));
        // A split record with the same bizbillid 2002 that already has a discharge voucher blocks
        // deleting the temp voucher.
        record(7003L, "S1", "im_purinbill", "isdischargevoucher", true, "issplitcreate", true);
        assertEquals("单据编号：S1已生成冲回凭证，不允许删除暂估凭证。", d.doTempValidate(col(temp), 5001L, h, Map.of(5001L, mar)));
    }

    @Test
    void carryOverCheckUsesTheHelperGiven() {
        DynamicObject carry = rec101("im_saloutbill", "writeoffstatus", "A", "writeofftype", "B", "writeoffdate", day(3, 10));
        // A helper built without arguments still passes Mar 10, because the current period comes
        // from h.
        assertNull(new DeleteVoucherValidHelper().doCarryOverValidate(col(carry), 5002L, h));
    }
}
