/*
 * Tests ParamsHelper, which reads app parameters per cal org, cost-policy flags per cost account,
 * cost-type org rows and custom limit parameters. Each test saves its own records through rec and
 * then checks what the helpers return. The tests cover the fallbacks for a parameter that is
 * absent, a book that is disabled and a custom parameter stored under another appid. rec is static
 * so the other helper tests in this package can import it.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.fi.cal.common.constant.CalLimitParamConstant;

class ParamsHelperTest {

    /**
     * Sets the alternating key/value pairs in kv onto a new entity of the given type, saves it and
     * returns it. kv must hold whole pairs. The returned object can then be stored as a reference
     * field on later records.
     */
    static DynamicObject rec(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    @BeforeEach
    void reset() {
        // Runs before every test, so each test sees only the records it saves itself.
        Host.reset();
    }

    @Test
    void appParamsOfCalOrgFallBackToTheSettingBillType() {
        DynamicObject bt11 = rec("bos_billtype", "id", 11L, "number", "X");
        DynamicObject bt12 = rec("bos_billtype", "id", 12L, "number", "Y");
        // Both rows set multifactoryaccount true. Org 101's row has viewtype 05 and no tailbt, and
        // the assertions below expect false for it, so only the viewtype 10 row counts as the
        // org's parameter.
        rec("sys_appparam", "appid", "/KIUHEXROK3D", "viewtype", "10", "org", 100L, "multifactoryaccount", true, "tailbt", bt12);
        rec("sys_appparam", "appid", "/KIUHEXROK3D", "viewtype", "05", "org", 101L, "multifactoryaccount", true);
        // The common setting saved under CommonSettingHelper.ID holds bill type 11 in
        // caloutbilltypes, which is the fallback when an org's parameter has no tailbt.
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cal_setting");
        setting.set("id", CommonSettingHelper.ID);
        setting.getDynamicObjectCollection("caloutbilltypes").addNew().set("fbasedataid", bt11);
        SaveServiceHelper.save(new DynamicObject[]{setting});

        assertEquals(Boolean.TRUE, ParamsHelper.getAppParam(100L, "multifactoryaccount"));
        assertTrue(ParamsHelper.getMultifactoryaccountByCalOrg(100L));
        assertFalse(ParamsHelper.getMultifactoryaccountByCalOrg(101L));
        assertEquals(12L, ParamsHelper.getAppParam4Dyc(100L, "tailbt").getPkValue());
        assertEquals(12L, ParamsHelper.getTailCostAdjustOutBillType(100L, "tailbt").getPkValue());
        // Org 101 has no usable tailbt, so the result comes from the setting's first out bill
        // type, id 11, rather than from the parameter.
        assertEquals(11L, ParamsHelper.getTailCostAdjustOutBillType(101L, "tailbt").getPkValue());
    }

    @Test
    void costPolicyFlagsPerBookPreferTheMainEnabledBook() {
        // Book 5002 is org 100's enabled main book and uses the by-element policy. Book 5003 is
        // also a main book with that policy, but it is disabled, so org 101 reads false.
        DynamicObject byElement = rec("cal_bd_calpolicy", "id", 300L, "calbycostelement", true, "multifactoryaccount", true);
        DynamicObject plain = rec("cal_bd_calpolicy", "id", 301L, "calbycostelement", false, "multifactoryaccount", false);
        rec("cal_bd_costaccount", "id", 5001L, "calorg", 100L, "enable", true, "ismainaccount", false, "calpolicy", plain);
        rec("cal_bd_costaccount", "id", 5002L, "calorg", 100L, "enable", true, "ismainaccount", true, "calpolicy", byElement);
        rec("cal_bd_costaccount", "id", 5003L, "calorg", 101L, "enable", false, "ismainaccount", true, "calpolicy", byElement);

        assertTrue(ParamsHelper.getCostElementByCostAccount(5002L));
        assertFalse(ParamsHelper.getCostElementByCostAccount(5001L));
        // This is false although book 5003's policy has calbycostelement true, because the book is
        // not enabled.
        assertFalse(ParamsHelper.getCostElementByCostAccount(5003L));
        assertTrue(ParamsHelper.getCalByCostElement(100L));
        assertFalse(ParamsHelper.getCalByCostElement(101L));
        // Book 5003 is missing from the result because it is disabled; the enabled books map to
        // their own policy's multifactoryaccount.
        assertEquals(Map.of(5001L, false, 5002L, true), ParamsHelper.getIsMultifactoryByCostAccount(Set.of(5001L, 5002L, 5003L)));
    }

    @Test
    void costTypeOrgsAreKeyedByBookAndStorageOrgElseCalOrg() {
        DynamicObject book = rec("cal_bd_costaccount", "id", 5001L);
        DynamicObject inv = rec("bos_org", "id", 200L);
        DynamicObject cal = rec("bos_org", "id", 100L);
        // The key is "costaccount@storageorgunit" when a storage org is set and
        // "costaccount@calorg" when it is not, which gives 5001@200 for r1 and 5001@100 for r2.
        DynamicObject r1 = rec("cal_bd_costtypeorg", "costaccount", book, "calorg", cal, "storageorgunit", inv, "bizstatus", "1");
        DynamicObject r2 = rec("cal_bd_costtypeorg", "costaccount", book, "calorg", cal, "bizstatus", "1");
        // This row has bizstatus 0 and storage org 201, and no 5001@201 key appears in the result.
        rec("cal_bd_costtypeorg", "costaccount", book, "calorg", cal, "storageorgunit", 201L, "bizstatus", "0");

        Map<String, Set<DynamicObject>> byKey = ParamsHelper.getCostTypeByOrg(Set.of(100L, 200L));
        assertEquals(Set.of("5001@200", "5001@100"), byKey.keySet());
        assertEquals(r1.getPkValue(), byKey.get("5001@200").iterator().next().get("id"));
        assertEquals(r2.getPkValue(), byKey.get("5001@100").iterator().next().get("id"));
    }

    @Test
    void customParamsFallBackToTheLimitDefaults() {
        String calc = CalLimitParamConstant.LIMITS_ENTRY_QUERY_CAL_IN_CALCULATE;
        String exp = CalLimitParamConstant.LIMITS_ENTRY_QUERY_CAL_IN_EXPBILLCOST;
        rec("sys_appcustomparam", "appid", "/KIUHEXROK3D", "key", calc, "value", "500");
        // Only rows of the cal appid are read, so the row for exp under another appid is ignored
        // and exp falls back to its limit default of 10000.
        rec("sys_appcustomparam", "appid", "/OTHER", "key", exp, "value", "7");

        assertEquals(500, ParamsHelper.getAppCustomParaInt(calc));
        assertEquals(10000, ParamsHelper.getAppCustomParaInt(exp));
        // A key with neither a stored row nor a limit default gives 0 from the int getter and null
        // from the raw getter.
        assertEquals(0, ParamsHelper.getAppCustomParaInt("nokey"));
        assertNull(ParamsHelper.getAppCustomPara("nokey"));
        // The map mixes the stored value for calc with the default for exp, both as strings.
        assertEquals(Map.of(calc, "500", exp, "10000"), ParamsHelper.getAppCustomParaMap(Set.of(calc, exp)));
    }
}
