/*
 * Checks how MulCalBillSyncRuleHelper finds, for each source bill, the sync rules whose filters
 * match it, and how it drops calculation bills whose source matches more than one rule. Rules come
 * from CalBillRuleHelperTest.rule. The setup stores bill 1 (status A, org 30) and bill 2 (status
 * C, org 31), so each test can see which conditions count. The status filter is tested on its own
 * through skipStatusFilter.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.CalBillRuleHelperTest.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.fi.cal.common.model.SynBillErrInfo;

class MulCalBillSyncRuleHelperTest {

    /**
     * A filter row requiring status C; the replace in the first test adds "logic":"and" after its
     * opening brace so it joins the org row.
     */
    private static final String STATUS_C = "{\"field\":\"billstatus\",\"op\":\"=\",\"value\":\"C\"}";

    @BeforeEach
    void setUp() {
        Host.reset();
        bill(1L, "P1", "A", 30L);
        bill(2L, "P2", "C", 31L);
    }

    private static void bill(long id, String no, String status, long orgId) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", orgId);
        SaveServiceHelper.save(new DynamicObject[] {org});
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        b.set("id", id);
        b.set("billno", no);
        b.set("billstatus", status);
        b.set("org", org);
        SaveServiceHelper.save(new DynamicObject[] {b});
    }

    private static DynamicObject calBill() {
        return BusinessDataServiceHelper.newDynamicObject("cal_incalbill");
    }

    @Test
    void billsMatchRulesWhateverTheirStatus() {
        // Bill 1 has status A, yet it must match both rules, because the status condition is
        // ignored. Bill 2 fails only the org 30 row, so it matches rule 1002 alone.
        rule(1001L, true, "cal_incalbill", "im_purinbill", "{\"rows\":[{\"field\":\"org\",\"op\":\"=\",\"value\":30},"
                + STATUS_C.replace("{", "{\"logic\":\"and\",") + "]}");
        rule(1002L, true, "cal_outcalbill", "im_purinbill", "{\"rows\":[" + STATUS_C + "]}");
        MulCalBillSyncRuleHelper helper = new MulCalBillSyncRuleHelper();
        assertEquals(Map.of(1L, Set.of(1001L, 1002L), 2L, Set.of(1002L)), helper.getBillIdRuleIdMap("im_purinbill", Set.of(1L, 2L)));
        // The part before the comma is the source bill id. The map must be mutable because
        // removeMulRuleCalBill removes entries from it in place.
        Map<String, DynamicObject> calBills = new HashMap<>(Map.of("1,10", calBill(), "2,10", calBill()));
        Map<Long, SynBillErrInfo> errs = helper.removeMulRuleCalBill(Set.of(1L), calBills, "im_purinbill");
        assertEquals(Set.of("2,10"), calBills.keySet());
        // Error code "3" marks a bill that matched several rules. The message starts with the
        // entity plus the bill number and names every matching rule.
        assertEquals("3", errs.get(1L).getErrCode());
        String msg = errs.get(1L).getErrMsg();
        assertTrue(msg.startsWith("im_purinbillP1") && msg.contains("R1001") && msg.contains("R1002"), msg);
        assertEquals("{\"sourcebill\":\"im_purinbill\"}", errs.get(1L).getLinkInfo().getFilterJson());
    }

    @Test
    void ruleWithoutFilterMatchesEveryBill() {
        // An empty filter string matches every bill. Rules for another source entity give an empty
        // map, not an error.
        rule(1001L, true, "cal_incalbill", "im_purinbill", "");
        assertEquals(Map.of(1L, Set.of(1001L), 2L, Set.of(1001L)),
                new MulCalBillSyncRuleHelper().getBillIdRuleIdMap("im_purinbill", Set.of(1L, 2L)));
        assertTrue(new MulCalBillSyncRuleHelper().getBillIdRuleIdMap("im_saloutbill", Set.of(1L)).isEmpty());
    }

    @Test
    void statusSkipReachesNestedConditions() {
        // The status condition sits inside a nested or. It must become 1 = 1 while the other
        // conditions stay, and a null filter must be accepted without throwing.
        QFilter q = new QFilter("org", "=", 30L).and(new QFilter("billno", "=", "P1").or("billstatus", "=", "C"));
        new MulCalBillSyncRuleHelper().skipStatusFilter(q, "billstatus");
        assertEquals("(org = 30 and (billno = P1 or 1 = 1))", q.toString());
        new MulCalBillSyncRuleHelper().skipStatusFilter(null, "billstatus");
    }
}
