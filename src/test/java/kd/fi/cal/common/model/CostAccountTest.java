/*
 * Builds one cost account in the in-memory host and checks that CostAccount reads a snapshot of
 * it. The snapshot covers current period, divide basis, calculation ranges, policy currency and
 * precision, and the special account-type and dimension rules. seed saves the account first, then
 * its system-control row, ranges, account-type bill and dimension bill, because the later objects
 * refer to the earlier ones by reference or by loadSingle.
 */
package kd.fi.cal.common.model;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Date;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class CostAccountTest {

    /**
     * Both are kept so that a test can change the seeded account or its system-control entry.
     */
    private DynamicObject acct;
    private DynamicObject sysRow;

    /**
     * Creates, fills and saves one entity with a fixed id. kv alternates field name and value, so
     * an odd count would fail on the last index.
     */
    static DynamicObject save(String entity, long id, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** Account 101 (current period 9 of March 2024, initialisation ended), ranges 201 (one entry) and 202 (none), special rules on 201. */
    @BeforeEach
    void seed() {
        // Reset comes first so that the fixed ids do not clash with a previous test.
        Host.reset();
        DynamicObject currency = save("bd_currency", 7, "name", "CNY", "amtprecision", 2);
        DynamicObject policy = save("cal_bd_calpolicy", 6, "calbycostelement", true, "currency", currency,
                "exratetable", save("bd_exratetable", 8));
        acct = save("cal_bd_costaccount", 101, "name", "Book", "number", "B01",
                "dividebasis", save("cal_bd_dividebasis", 5, "dividebasis", "material,warehouse"),
                "calsystem", save("bd_accountingsys", 2), "calorg", save("bos_org", 3), "booktype", save("cal_bd_booktype", 4),
                "calpolicy", policy);
        // An enabled entry for account 101 marks its initialisation as ended. The refusal test
        // switches it off.
        DynamicObject sys = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        sysRow = sys.getDynamicObjectCollection("entry").addNew();
        sysRow.set("costaccount", acct);
        sysRow.set("currentperiod", save("bd_period", 9, "begindate", Date.valueOf("2024-03-01"),
                "enddate", Date.valueOf("2024-03-31"), "periodyear", 2024, "periodnumber", 3));
        sysRow.set("isenabled", true);
        SaveServiceHelper.save(new DynamicObject[] {sys});
        // Range 201 gets material 1001 and becomes the non-empty range. Range 202 has no entries
        // and becomes the empty one.
        DynamicObject range = range(201);
        range.getDynamicObjectCollection("entry").addNew().set("material", save("bd_material", 1001));
        SaveServiceHelper.save(new DynamicObject[] {range});
        range(202);
        // Group longnumber "01" is matched as a prefix, so "01.02" counts as a child and "010"
        // does not.
        DynamicObject group = save("bd_materialgroup", 11, "longnumber", "01");
        // range still refers to 201, so both rule bills below belong to range 201.
        DynamicObject type = save("cal_bd_accounttype", 401, "calrange", range, "enable", true, "status", "C");
        rule(type, "material", BusinessDataServiceHelper.loadSingle(1001L, "bd_material"), "accounttype", "B");
        rule(type, "materialgroup", group, "accounttype", "A");
        DynamicObject dim = save("cal_bd_materialdimension", 501, "calrange", range, "enable", true, "status", "C");
        rule(dim, "material", BusinessDataServiceHelper.loadSingle(1001L, "bd_material"),
                "caldimension", save("cal_bd_caldimension", 301, "caldimension", "warehouse"));
        rule(dim, "materialgroup", group, "caldimension", save("cal_bd_caldimension", 302, "caldimension", "lot"));
    }

    /**
     * Loads account 101 from the store instead of using the field, because the helper is static.
     */
    private static DynamicObject range(long id) {
        return save("cal_bd_calrange", id, "costaccount", BusinessDataServiceHelper.loadSingle(101L, "cal_bd_costaccount"),
                "enable", true, "status", "C");
    }

    /**
     * Appends one rule row and saves the whole bill again each time, so a bill keeps all its
     * earlier rows.
     */
    private static void rule(DynamicObject bill, String key, DynamicObject value, String ruleKey, Object rule) {
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set(key, value);
        row.set(ruleKey, rule);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    @Test
    void snapshotOfAccount() {
        CostAccount a = new CostAccount(101L);
        assertEquals(9L, a.getCurrentPeriod());
        assertEquals(Date.valueOf("2024-03-31"), a.getGroupEnddate());
        assertArrayEquals(new String[] {"material", "warehouse"}, a.getDivideBasis());
        assertEquals(Set.of(201L, 202L), a.getAllCalRangeId());
        assertEquals(202L, a.getEmptyCalRange().getRangeId());
        assertEquals(201L, a.getNotEmptyCalRange().get(0).getRangeId());
        assertEquals(6L, a.getCalPolicyId());
        assertEquals(7L, a.getCurrencyId());
        assertEquals(2, a.getAmtPrecision());
        assertTrue(a.getCalbycostelement());
        // A material rule matches 1001 directly with no group. Material 9 has no own rule, so its
        // group "01.02" falls under "01" and gets "A".
        assertEquals("B", a.getSpAccountType("201", "1001", null));
        assertEquals("A", a.getSpAccountType("201", "9", "01.02"));
        assertNull(a.getSpAccountType("201", "9", "010"));
        // A dimension comes back as "id@dimension name", here 301 and warehouse.
        assertEquals("301@warehouse", a.getSpCaldimension("201", "1001", null));
        assertEquals("302@lot", a.getSpCaldimension("201", "9", "01.02"));
        assertNull(a.getSpCaldimension("201", "9", "010"));
    }

    @Test
    void accountStillInInitialisationIsRefused() {
        // Turning the enabled flag off and saving the parent makes the constructor throw, and the
        // message names the account "Book".
        sysRow.getParent().getDynamicObjectCollection("entry").get(0).set("isenabled", false);
        SaveServiceHelper.save(new DynamicObject[] {sysRow.getParent()});
        KDBizException e = assertThrows(KDBizException.class, () -> new CostAccount(101L));
        assertTrue(e.getMessage().contains("“Book”尚未结束初始化"));
    }

    @Test
    void specialDimension() {
        CalSpDimension d = new CalSpDimension(101L);
        assertEquals("301@warehouse", d.getSpCaldimension("201", "1001", null));
        assertEquals("302@lot", d.getSpCaldimension("201", "9", "01"));
        assertNull(d.getSpCaldimension("201", "9", "010"));
        assertNull(d.getSpCaldimension("202", "1001", "01"));
        // Account 0 has no ranges or rules, so every lookup yields null.
        assertNull(new CalSpDimension(0L).getSpCaldimension("201", "1001", null));
    }
}
