/*
 * Saves cal_calbillrule records that tie a cal bill entity to a source bill with field pairs and a
 * JSON filter, then checks how CalBillRuleHelper builds CalBillRule objects from them. Instance
 * loads sort enabled rules into in, out and init maps keyed by source bill number.
 * loadRulesByBills limits the source bills, and loadAllRules takes all of them or a given list.
 * The constructor's map of required cal fields makes loading fail when a rule lacks one. The
 * static lookups return enabled rule records as DynamicObjects.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.fi.cal.common.model.CalBillRule;

class CalBillRuleHelperTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        // Bill 1 has one entry with qty 1, so the qty > 0 filter selects it.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        bill.set("id", 1L);
        bill.set("billno", "P1");
        bill.set("biztime", java.sql.Date.valueOf("2024-01-10"));
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("material", 40L);
        row.set("qty", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    /**
     * The id equals the number, so a rule refers to the entity by its number; each call saves the
     * record again.
     */
    static DynamicObject entity(String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        o.set("id", number);
        o.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** A sync rule; fields are calfield, sourcefield pairs. */
    static DynamicObject rule(long id, boolean enable, String calBill, String source, String filter, String... fields) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("cal_calbillrule");
        r.set("id", id);
        r.set("number", "R" + id);
        r.set("enable", enable);
        r.set("calbill", entity(calBill));
        r.set("sourcebill", entity(source));
        r.set("filter_tag", filter);
        for (int i = 0; i < fields.length; i += 2) {
            DynamicObject m = r.getDynamicObjectCollection("fieldmap").addNew();
            m.set("calfield", fields[i]);
            m.set("sourcefield", fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {r});
        return r;
    }

    @Test
    void rulesAreGroupedBySourceBillAndDirection() {
        String filter = "{\"rows\":[{\"field\":\"qty\",\"op\":\">\",\"value\":0}]}";
        // material maps to the entry path billentry.material, while biztime stays a header field.
        // x points at a field the bill lacks and y at an empty name, so both are left out of the
        // field map.
        rule(1001L, true, "cal_incalbill", "im_purinbill", filter, "material", "material", "bookdate", "biztime", "x", "nosuch", "y", "");
        rule(1002L, true, "cal_outcalbill", "im_purinbill", "");
        DynamicObject init = rule(1003L, false, "cal_initbill", "im_purinbill", "");
        rule(1004L, true, "cal_incalbill", "im_saloutbill", "");
        CalBillRuleHelper helper = new CalBillRuleHelper();
        // Only im_purinbill is loaded, so rule 1004 on im_saloutbill is absent from the maps.
        helper.loadRulesByBills(Set.of("im_purinbill"));
        List<CalBillRule> in = helper.getInCalBillRuleMap().get("im_purinbill");
        assertEquals(1, in.size());
        assertEquals(Map.of("material", "billentry.material", "bookdate", "biztime"), in.get(0).getCalBizFieldMap());
        // The filter names the entry field by its path and selects bill 1.
        QFilter q = in.get(0).getBillFilters().get(0);
        assertEquals("billentry.qty", q.getProperty());
        assertEquals(1, QueryServiceHelper.query("im_purinbill", "id", q.toArray()).size());
        // An empty filter text gives no QFilter at all.
        assertEquals(1002L, helper.getOutCalBillRuleMap().get("im_purinbill").get(0).getRuleId());
        assertTrue(helper.getOutCalBillRuleMap().get("im_purinbill").get(0).getBillFilters().isEmpty());
        assertEquals(Set.of("im_purinbill"), helper.getInCalBillRuleMap().keySet());
        helper = new CalBillRuleHelper();
        helper.loadAllRules();
        assertEquals(Set.of("im_purinbill", "im_saloutbill"), helper.getInCalBillRuleMap().keySet());
        // Given rules are reloaded by id, disabled or not; init rules only with loadRulesWithInitBill.
        helper = new CalBillRuleHelper();
        helper.loadAllRules(new DynamicObject[] {init});
        assertTrue(helper.getInitCalBillRuleMap().isEmpty());
        helper.loadRulesWithInitBill(new DynamicObject[] {init});
        assertEquals(1003L, helper.getInitCalBillRuleMap().get("im_purinbill").get(0).getRuleId());
    }

    @Test
    void missingMainFieldIsReported() {
        rule(1001L, true, "cal_incalbill", "im_purinbill", "", "material", "material");
        // Requires material and qty on cal_incalbill rules. Rule 1001 maps only material, so
        // loading throws and the message names the missing field as qty(qty).
        CalBillRuleHelper helper = new CalBillRuleHelper(Map.of("cal_incalbill", Set.of("material", "qty")));
        KDBizException e = assertThrows(KDBizException.class, () -> helper.loadRulesByBills(Set.of("im_purinbill")));
        assertTrue(e.getMessage().contains("qty(qty)"), e.getMessage());
        // With only material required, the same rule loads without error.
        new CalBillRuleHelper(Map.of("cal_incalbill", Set.of("material"))).loadRulesByBills(Set.of("im_purinbill"));
    }

    @Test
    void staticLookupsTakeEnabledRules() {
        rule(1001L, true, "cal_incalbill", "im_purinbill", "");
        rule(1002L, true, "cal_outcalbill", "im_purinbill", "", "material", "material");
        rule(1003L, false, "cal_incalbill", "im_purinbill", "");
        rule(1004L, true, "cal_incalbill", "im_saloutbill", "");
        // Rule 1003 is disabled and 1004 belongs to another source bill, leaving 1001 and 1002.
        // The field-map variant also returns 1001, which has no field rows.
        assertEquals(2, CalBillRuleHelper.getCalBillRules("im_purinbill").size());
        assertEquals(2, CalBillRuleHelper.getCalBillRulesWithFieldMap("im_purinbill").size());
        // A source bill with no rules, im_transdirbill, gets no key rather than an empty set.
        Map<String, Set<DynamicObject>> map = CalBillRuleHelper.getCalBillRules(Set.of("im_purinbill", "im_saloutbill", "im_transdirbill"));
        assertEquals(Set.of("im_purinbill", "im_saloutbill"), map.keySet());
        assertEquals(2, map.get("im_purinbill").size());
    }
}
