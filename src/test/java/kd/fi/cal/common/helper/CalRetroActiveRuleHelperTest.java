/*
 * Checks CalRetroActiveRuleHelper.getRetroActiveRuleMap. It turns enabled
 * cal_retroactive_adju_rule records into a map keyed "org_booktype", whose values map each sum-key
 * field name to its set of keys. Rules hold orgs and book types as multi-select rows whose
 * fbasedataid points at saved bos_org and cal_bd_booktype records. The test covers filtering by
 * the enable flag, by org and by book type, and an empty org set.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class CalRetroActiveRuleHelperTest {

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    /**
     * Saves a record holding only an id, which is all the multi-select references need.
     */
    private static DynamicObject saved(String entity, long id) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * adjustKeys and outKeys are comma-joined strings stored as they are; the helper splits them
     * into sets.
     */
    private static void rule(boolean enable, long[] orgs, long[] bookTypes, String adjustKeys, String outKeys) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cal_retroactive_adju_rule");
        rule.set("enable", enable);
        for (long org : orgs) {
            rule.getDynamicObjectCollection("mulcalorg").addNew().set("fbasedataid", saved("bos_org", org));
        }
        for (long bt : bookTypes) {
            rule.getDynamicObjectCollection("mulbooktype").addNew().set("fbasedataid", saved("cal_bd_booktype", bt));
        }
        rule.set("muladjustsumkey", adjustKeys);
        rule.set("muloutsumkey", outKeys);
        SaveServiceHelper.save(new DynamicObject[] {rule});
    }

    @Test
    void ruleMapIsKeyedByOrgAndBookType() {
        // "a,,b," holds empty pieces, and the expected {a, b} shows that they are dropped.
        rule(true, new long[] {100L, 101L}, new long[] {2L}, "a,,b,", "x");
        // A disabled rule, so asking for org 102 gives an empty map.
        rule(false, new long[] {102L}, new long[] {2L}, "c", "y");
        Map<String, Map<String, Set<String>>> map = CalRetroActiveRuleHelper.getRetroActiveRuleMap(Set.of(100L), Set.of(2L));
        // Every pair of a matching rule is listed, also orgs outside the request.
        assertEquals(Set.of("100_2", "101_2"), map.keySet());
        assertEquals(Set.of("a", "b"), map.get("100_2").get("muladjustsumkey"));
        assertEquals(Set.of("x"), map.get("100_2").get("muloutsumkey"));
        assertTrue(CalRetroActiveRuleHelper.getRetroActiveRuleMap(Set.of(102L), Set.of(2L)).isEmpty());
        // No rule has book type 3, so the result is empty even though org 100 matches.
        assertTrue(CalRetroActiveRuleHelper.getRetroActiveRuleMap(Set.of(100L), Set.of(3L)).isEmpty());
        // An empty org set returns an empty map rather than every rule.
        assertTrue(CalRetroActiveRuleHelper.getRetroActiveRuleMap(Set.of(), Set.of(2L)).isEmpty());
    }
}
