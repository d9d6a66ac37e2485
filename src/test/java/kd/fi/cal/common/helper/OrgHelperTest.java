/*
 * Checks the lookups in OrgHelper over data built in the test store. These cover the inventory
 * orgs tied to a cal org through org relations, which cal or inventory org a user may act for
 * given permission grants, the enabled cost account of a cal org, whether a warehouse is started
 * for an inventory org, and leaf status in the main view of an accounting system. Orgs are typed
 * by duty view type: "10" for cal orgs, "05" for inventory orgs.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.AccountingSysHelperTest.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class OrgHelperTest {

    /**
     * Saves an org numbered "ORG" plus its id, with one duty row per view type given.
     */
    private static DynamicObject org(long id, String... duties) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bos_org");
        o.set("id", id);
        o.set("number", "ORG" + id);
        for (String duty : duties) {
            o.getDynamicObjectCollection("duty").addNew().set("viewtype", duty);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Saves a relation row from one org to another, with the view type on each side.
     */
    private static void relate(DynamicObject from, String fromType, DynamicObject to, String toType) {
        save("bos_org_relation", 0, "fromorg", from, "fromviewtype", fromType, "toorg", to, "toviewtype", toType);
    }

    private static void grant(long user, DynamicObject org, String permItem) {
        // Saves a grant row letting the user reach the org for cal_costrecord under the given
        // permission item.
        save("perm_orggrant", 0, "user", user, "org", org, "app", "/KIUHEXROK3D", "entity", "cal_costrecord", "permitem", permItem);
    }

    private DynamicObject cal100;
    private DynamicObject cal110;

    /** Cal orgs 100, 110; inventory orgs 200, 201 (from 100), 202; user 1 granted on 110, 100 and 202. */
    @BeforeEach
    void seed() {
        Host.reset();
        cal100 = org(100, "10");
        cal110 = org(110, "10");
        relate(cal100, "10", org(200, "05"), "05");
        relate(cal100, "10", org(201, "05"), "05");
        DynamicObject inv202 = org(202, "05");
        grant(1, cal110, "X");
        grant(1, cal100, "X");
        grant(1, inv202, "X");
    }

    @Test
    void inventoryOrgsOfCalOrg() {
        // Inventory orgs come back in the order they were related. The batch variant also lists
        // the cal org itself, and a null list gives an empty list.
        assertEquals(List.of(200L, 201L), OrgHelper.getStorageOrgUnitByCalOrg(100L));
        assertEquals(List.of(100L, 200L, 201L), OrgHelper.getBatchStorageOrgUnitByAllCalOrg(List.of(100L)));
        assertEquals(List.of(), OrgHelper.getBatchStorageOrgUnitByAllCalOrg(null));
        // 200 and 201 come through cal org 100 and 202 from its direct grant. Cal org 110 adds
        // nothing because it has no related inventory orgs.
        assertEquals(List.of(200L, 201L, 202L), OrgHelper.getStorageOrgUnitByAllCalOrg(1L, "cal_costrecord", "X"));
        assertEquals(202L, OrgHelper.getInvOrgByUserOrg(1L, 202L, "cal_costrecord", "X"));
        // A cal org maps to its first inventory org. User 2 has no grants, so the result is null.
        assertEquals(200L, OrgHelper.getInvOrgByUserOrg(1L, 100L, "cal_costrecord", "X"));
        assertNull(OrgHelper.getInvOrgByUserOrg(2L, 202L, "cal_costrecord", "X"));
    }

    @Test
    void permittedCalOrgInCheckOrder() {
        // The cal org of the inventory org comes before the user's other permitted cal org 110.
        assertEquals(100L, OrgHelper.getCalOrgByUserOrg(1L, 200L, "cal_costrecord", "X"));
        assertEquals(110L, OrgHelper.getCalOrgByUserOrg(1L, 110L, "cal_costrecord", "X"));
        // Org 120 has view type "12" and is reached only through its relation from 110.
        relate(cal110, "10", org(120, "12"), "12");
        assertEquals(110L, OrgHelper.getCalOrgByUserOrg(1L, 120L, "cal_costrecord", "X"));
        // Org 300 has no relation, only a company field pointing at cal100, and still resolves to
        // 100.
        save("bos_org", 300, "company", cal100);
        assertEquals(100L, OrgHelper.getCalOrgByUserOrg(1L, 300L, "cal_costrecord", "X"));
        // An org with no data falls back to 110, the first cal org granted to user 1 in seed.
        assertEquals(110L, OrgHelper.getCalOrgByUserOrg(1L, 999L, "cal_costrecord", "X"));
        assertNull(OrgHelper.getCalOrgByUserOrg(2L, 200L, "cal_costrecord", "X"));
        // The overload without a permission item does not find user 1's "X" grants. It finds only
        // grants under the fixed item used for user 3.
        assertNull(OrgHelper.getCalOrgByUserOrg(1L, 200L, "cal_costrecord"));
        grant(3, cal100, "47150e89000000ac");
        assertEquals(100L, OrgHelper.getCalOrgByUserOrg(3L, 200L, "cal_costrecord"));
    }

    @Test
    void costAccountOfCalOrgMainFirst() {
        save("cal_bd_costaccount", 5001, "calorg", cal100, "enable", true, "ismainaccount", false, "accountcosttype", "A");
        save("cal_bd_costaccount", 5002, "calorg", cal100, "enable", true, "ismainaccount", true, "accountcosttype", "C");
        save("cal_bd_costaccount", 5003, "calorg", cal110, "enable", false, "ismainaccount", true, "accountcosttype", "A");
        save("cal_bd_costaccount", 5004, "calorg", cal110, "enable", true, "ismainaccount", false, "accountcosttype", "A");
        // Org 100 yields the main account 5002, while the report variant yields 5001. For 110 the
        // disabled main account 5003 is skipped, so 5004 is used.
        assertEquals(5002L, OrgHelper.getCostAccountByCalOrg(100L).getLong("id"));
        assertEquals(5001L, OrgHelper.getCostAccountByCalOrg4Rpt(100L).getLong("id"));
        assertEquals(5004L, OrgHelper.getCostAccountByCalOrg(110L).getLong("id"));
        assertEquals(Set.of(5002L, 5004L), OrgHelper.getCostAccountIdsByCalOrg(Set.of(100L, 110L)));
        assertNull(OrgHelper.getCostAccountByCalOrg(999L));
        assertNull(OrgHelper.getCostAccountByCalOrg4Rpt(999L));
        // The set variant returns null, not an empty set, when no org has an account.
        assertNull(OrgHelper.getCostAccountIdsByCalOrg(Set.of(999L)));
    }

    @Test
    void warehouseInUse() {
        DynamicObject inv = save("bos_org", 200, "number", "INV01");
        // Warehouse 7 has status B for this org and 8 has status A. Warehouse 9 has status B but
        // belongs to org 201.
        save("im_warehousesetup", 0, "org", inv, "warehouse", save("bd_warehouse", 7), "startstatus", "B");
        save("im_warehousesetup", 0, "org", inv, "warehouse", save("bd_warehouse", 8), "startstatus", "A");
        save("im_warehousesetup", 0, "org", org(201), "warehouse", save("bd_warehouse", 9), "startstatus", "B");
        DynamicObject line = BusinessDataServiceHelper.newDynamicObject("im_purinbill_entry");
        line.set("storageorgunit", inv);
        line.set("warehouse", BusinessDataServiceHelper.loadSingle(7L, "bd_warehouse"));
        // Only warehouse 7 passes: it needs a status B setup under the line's own inventory org.
        // The warehouse may be given as an object or as a bare id.
        assertTrue(OrgHelper.checkWarehs(line));
        line.set("warehouse", 8L);
        assertFalse(OrgHelper.checkWarehs(line));
        line.set("warehouse", 9L);
        assertFalse(OrgHelper.checkWarehs(line));
        line.set("storageorgunit", null);
        assertFalse(OrgHelper.checkWarehs(line));
        // The array overload is true when the id appears in the array, and false for a null array.
        assertTrue(OrgHelper.checkWarehs(new Long[] {5L, 6L}, 6));
        assertFalse(OrgHelper.checkWarehs(null, 6));
    }

    @Test
    void leafOrgInMainView() {
        // Accounting system 9 has main view 600, while 8 has only the non-main view 601.
        save("bd_accountingsysviewsch", 600, "accountingsys", save("bd_accountingsys", 9), "ismainview", true);
        save("bd_accountingsysviewsch", 601, "accountingsys", save("bd_accountingsys", 8), "ismainview", false);
        save("bos_org_structure", 0, "org", cal100, "view", BusinessDataServiceHelper.loadSingle(600L, "bd_accountingsysviewsch"), "isleaf", false);
        assertEquals(600L, OrgHelper.getOrgViewId(9L));
        // With no main view the id is 0, and every org then counts as a leaf.
        assertEquals(0L, OrgHelper.getOrgViewId(8L));
        // Org 100 has a structure row in view 600 marked not a leaf. Org 110 has no row there, so
        // it counts as a leaf.
        assertFalse(OrgHelper.isOrgLeafNode(100L, 9L));
        assertTrue(OrgHelper.isOrgLeafNode(110L, 9L));
        assertTrue(OrgHelper.isOrgLeafNode(100L, 8L));
    }
}
