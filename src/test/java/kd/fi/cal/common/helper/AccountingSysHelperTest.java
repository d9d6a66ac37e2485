/*
 * Seeds an accounting system, cost account books and cost-period controls through the save
 * helpers, then checks what AccountingSysHelper returns for owners, cal orgs, books and periods.
 * Every test begins with Host.reset() in seed(), so only records saved within that test are
 * visible. range() writes the accountrange_enable parameter that several lookups branch on.
 * Parameterized tests run each case with the flag off and on, and assert the count that differs,
 * such as three owner rows for system 9 without range mode against two with it. Records are linked
 * by passing a saved DynamicObject itself as a field value.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class AccountingSysHelperTest {

    /**
     * Reassigned by seed() before each test to cal org 100, accounting system 9 and book type 77,
     * which book() and the period test reuse as references.
     */
    private DynamicObject calOrg;
    private DynamicObject accSys;
    private DynamicObject bookType;

    /**
     * Sets id and then the kv arguments as alternating field name and value, so kv must have an
     * even length or kv[i + 1] throws. The same object is returned so it can be set as a reference
     * field elsewhere, for example save("bos_org", 100, "number", "ORG100").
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

    /**
     * The number is "ORG" plus the id, which is what the owner lookup later returns as ORG202.
     */
    static DynamicObject org(long id) {
        return save("bos_org", id, "number", "ORG" + id);
    }

    /** Accounting system 9: owners 201, 202 under cal org 100, owner 203 under 101; book 5001 (group type A) of 100 with scope 201, 202 and profit centre 301. */
    @BeforeEach
    void seed() {
        Host.reset();
        calOrg = org(100);
        accSys = BusinessDataServiceHelper.newDynamicObject("bd_accountingsys");
        accSys.set("id", 9L);
        accSys.set("number", "AS01");
        // Each pair is owner, then cal org. Owner 203 under org 101 lies outside book 5001's
        // scope, which makes system-wide lookups differ between range mode and the plain
        // accounting system.
        long[][] pairs = {{201, 100}, {202, 100}, {203, 101}};
        for (long[] p : pairs) {
            DynamicObject row = accSys.getDynamicObjectCollection("bizorgentry").addNew();
            row.set("bizorg", org(p[0]));
            row.set("bizacctorg", org(p[1]));
        }
        SaveServiceHelper.save(new DynamicObject[] {accSys});
        bookType = save("cal_bd_booktype", 77, "groupcosttype", "A", "isingroup", false);
        // book() already saves 5001, so the scope rows added next need the second save below to be
        // stored.
        DynamicObject book = book(5001, "A", bookType, true);
        book.getDynamicObjectCollection("orgentry").addNew().set("org", org(201));
        book.getDynamicObjectCollection("orgentry").addNew().set("org", org(202));
        book.getDynamicObjectCollection("profitcenterentry").addNew().set("profitcenter", org(301));
        SaveServiceHelper.save(new DynamicObject[] {book});
    }

    /**
     * Every book belongs to system 9 and cal org 100 and has status C; a caller that needs another
     * cal org overrides it and saves again.
     */
    private DynamicObject book(long id, String name, DynamicObject type, boolean enable) {
        return save("cal_bd_costaccount", id, "name", name, "calsystem", accSys, "calorg", calOrg, "booktype", type,
                "enable", enable, "status", "C");
    }

    /**
     * Tests that never call this run without the parameter, and the lookup of system 9 by id then
     * sees three rows, the same count as with the flag false.
     */
    static void range(boolean on) {
        save("cal_dbparam", 1, "key", "accountrange_enable", "value", String.valueOf(on));
    }

    /**
     * A set, so the test does not depend on the order in which getOwners returns owners.
     */
    private static Set<Long> ids(Long[] arr) {
        return new HashSet<>(Arrays.asList(arr));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void ownersOfCalOrg(boolean on) {
        range(on);
        assertEquals(Map.of(100L, Set.of(201L, 202L)), AccountingSysHelper.getOwnersByCalorgIds(Set.of(100L)));
        assertEquals(Set.of(201L, 202L), AccountingSysHelper.getOwnerIdsByCalOrg(100L));
        assertEquals(Set.of(201L, 202L), AccountingSysHelper.getOwnerIdsByCalOrgAndCalSys(100L, 9L, true));
        assertEquals(Set.of(), AccountingSysHelper.getOwnerIdsByCalOrgAndCalSys(100L, 8L, true));
        // By cal org the answer is the two owners of org 100 in both modes. By system 9, range
        // mode keeps only owners covered by a book (201, 202), while the plain system read also
        // returns 203, giving 2 against 3.
        assertEquals(2, AccountingSysHelper.getAccountingSysColls(List.of(100L), null).size());
        assertEquals(on ? 2 : 3, AccountingSysHelper.getAccountingSysColls(9L, null).size());
        // Each returned row carries the system id, its cal org as calorgid, and owner fields under
        // their bizorgentry paths.
        DynamicObject byOwner = AccountingSysHelper.getAccountingSysCollsByOwner(202L, null).get(0);
        assertEquals(9L, byOwner.getLong("id"));
        assertEquals(100L, byOwner.getLong("calorgid"));
        assertEquals("ORG202", byOwner.getString("bizorgentry.bizorg.number"));
        // try-with-resources closes the DataSet; its columns are named owner, calorgid and number.
        try (DataSet ds = AccountingSysHelper.getAccountingSysDataSetByOwners(List.of(201L))) {
            Row row = ds.iterator().next();
            assertEquals(201L, row.getLong("owner"));
            assertEquals(100L, row.getLong("calorgid"));
            assertEquals("AS01", row.getString("number"));
        }
        // The group form and a false profit-centre flag always read the accounting system.
        assertEquals(Map.of(101L, Set.of(203L)), AccountingSysHelper.getGroupAccount_OwnersByCalOrgIds(Set.of(101L)));
        assertEquals(3, AccountingSysHelper.getAccountingSysColls(new QFilter("id", "=", 9L), null, false).size());
    }

    @Test
    void ownersByAccountingSystemIdAndTranslatedSelect() {
        // No range parameter is saved here, and all three owner rows of system 9 come back,
        // matching the false case. For cal org 101 the group form finds its single owner 203.
        assertEquals(3, AccountingSysHelper.getAccountingSysColls(9L, null).size());
        assertEquals(1, AccountingSysHelper.getGroupAccountingSysColls(List.of(101L), null).size());
        // Only whole items in the comma list are rewritten. "bizorgentry.bizorg as ownerid"
        // becomes "orgentry.org as ownerid", and the bare bizacctorg number becomes
        // orgentry.org.number aliased back to its old name. " bizorgentry.bizorg", which starts
        // with a space, is left as it is.
        assertEquals("id,orgentry.org as ownerid, bizorgentry.bizorg,orgentry.org.number as bizorgentry.bizacctorg.number",
                AccountingSysHelper.getTranslateField("id,bizorgentry.bizorg as ownerid, bizorgentry.bizorg,bizorgentry.bizacctorg.number"));
        // Null text yields null, not an empty string.
        assertNull(AccountingSysHelper.getTranslateField(null));
    }

    @Test
    void rangeModeSkipsBooksNotOfGroupTypeA() {
        range(true);
        // Book 5002 uses book type 78 with group cost type B, and is moved to cal org 110 with
        // owner 210 before being saved again.
        DynamicObject b = book(5002, "B", save("cal_bd_booktype", 78, "groupcosttype", "B"), true);
        b.set("calorg", org(110));
        b.getDynamicObjectCollection("orgentry").addNew().set("org", org(210));
        SaveServiceHelper.save(new DynamicObject[] {b});
        // Range mode takes owners only from books whose type has group cost type A, so org 110 has
        // none. Looking up books by owner 210 still finds 5002 whatever its type.
        assertEquals(Set.of(), AccountingSysHelper.getOwnerIdsByCalOrg(110L));
        assertArrayEquals(new Long[] {5002L}, AccountingSysHelper.getCostAccounts(210L));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void booksOfOwner(boolean on) {
        range(on);
        assertArrayEquals(new Long[] {5001L}, AccountingSysHelper.getCostAccounts(201L));
        assertArrayEquals(new Long[] {100L}, AccountingSysHelper.getCalOrgIds(201L));
        // Ids that have no book, such as 999, are dropped, and id 0 gives an empty array rather
        // than null.
        assertArrayEquals(new Long[] {100L}, AccountingSysHelper.getCalOrgIds(Set.of(100L, 999L)));
        assertEquals(0, AccountingSysHelper.getCalOrgIds(0L).length);
        // Only range mode falls back to the books of a profit centre.
        assertEquals(on ? 1 : 0, AccountingSysHelper.getCostAccounts(301L).length);
        // The columns are owner, costaccount, booktype and isingroup; the last is read from book
        // type 77.
        try (DataSet ds = AccountingSysHelper.getAccountingSysCostaccountDataSetByOwners(List.of(201L))) {
            Row row = ds.iterator().next();
            assertEquals(201L, row.getLong("owner"));
            assertEquals(5001L, row.getLong("costaccount"));
            assertEquals(77L, row.getLong("booktype"));
            assertFalse(row.getBoolean("isingroup"));
        }
        try (DataSet ds = AccountingSysHelper.getCostaccountDataSetByProfitCenters(Set.of(301L))) {
            assertEquals(301L, ds.iterator().next().getLong("profitcenter"));
        }
        // An empty profit-centre set returns null instead of an empty DataSet, so callers must
        // check before iterating.
        assertNull(AccountingSysHelper.getCostaccountDataSetByProfitCenters(Set.of()));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void ownersOfBook(boolean on) {
        range(on);
        // Book 5002 has type C (79) and no owner rows of its own.
        book(5002, "C", save("cal_bd_booktype", 79, "groupcosttype", "C"), true);
        assertEquals(Set.of(201L, 202L), ids(AccountingSysHelper.getOwners(5001L)));
        // A C book takes its owners from the A books of its cal org (range), or from the accounting system.
        assertEquals(Set.of(201L, 202L), ids(AccountingSysHelper.getOwners(5002L)));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void currentPeriods(boolean on) {
        range(on);
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        ctrl.set("org", calOrg);
        // Each row is book id, period id and enabled flag. Period n begins on the first of month n
        // + 2, so 5001 starts in month 3, 5002 in month 4 and disabled 5003 in month 5.
        Object[][] rows = {{5001L, 1, true}, {5002L, 2, true}, {5003L, 3, false}};
        for (Object[] r : rows) {
            // 5001 is loaded so that it keeps its owner scope of 201 and 202; the other books are
            // saved with only their cal org.
            DynamicObject acct = (Long) r[0] == 5001L ? BusinessDataServiceHelper.loadSingle(5001L, "cal_bd_costaccount")
                    : save("cal_bd_costaccount", (Long) r[0], "calorg", calOrg);
            DynamicObject row = ctrl.getDynamicObjectCollection("entry").addNew();
            row.set("costaccount", acct);
            row.set("currentperiod", save("bd_period", (Integer) r[1], "begindate", date((Integer) r[1] + 2)));
            row.set("isenabled", r[2]);
        }
        SaveServiceHelper.save(new DynamicObject[] {ctrl});
        // The disabled row of 5003 is ignored, so the latest current period of org 100 is month 4
        // from 5002, not month 5. Owner 201 reaches only book 5001 and gets month 3, and an owner
        // with no book gets null.
        assertEquals(date(4), AccountingSysHelper.getCurrentPeriodMaxDateByOrg(100L));
        assertEquals(Map.of(5001L, date(3), 5002L, date(4)), AccountingSysHelper.getCurrentPeriodsMaxDateByOrg(100L));
        assertEquals(date(3), AccountingSysHelper.getCurrentPeriodMaxDateByOwner(201L));
        assertNull(AccountingSysHelper.getCurrentPeriodMaxDateByOwner(999L));
    }

    /**
     * GregorianCalendar counts months from 0, so month is shifted down by one and date(3) is the
     * first day of the third month.
     */
    private static Date date(int month) {
        return new GregorianCalendar(2024, month - 1, 1).getTime();
    }

    @Test
    void bookCatalogue() {
        // Book type 80 is a group type. 6001 and 6002 are enabled with account cost types A and B;
        // 6003 is disabled and has no cost type.
        DynamicObject groupType = save("cal_bd_booktype", 80, "isingroup", true);
        save("cal_bd_costaccount", 6001, "name", "G", "booktype", groupType, "enable", true, "accountcosttype", "A");
        save("cal_bd_costaccount", 6002, "name", "M", "booktype", groupType, "enable", true, "accountcosttype", "B");
        save("cal_bd_costaccount", 6003, "name", "N", "booktype", groupType, "enable", false);
        // Asking for one book returns every enabled book sharing its group book type, so 6001 also
        // brings 6002 but not the disabled 6003. 5001's type is not a group type, so it returns
        // only itself. Null returns all four books in the store, 6003 included.
        assertEquals(Map.of(6001L, "G", 6002L, "M"), AccountingSysHelper.getAssociationCostAccountNameMap(Set.of(6001L)));
        assertEquals(Map.of(5001L, "A"), AccountingSysHelper.getAssociationCostAccountNameMap(Set.of(5001L)));
        assertEquals(4, AccountingSysHelper.getAssociationCostAccountNameMap(null).size());
        // Only enabled books count, so 6003 is missing.
        assertEquals(Set.of(5001L, 6001L, 6002L), AccountingSysHelper.getAllEnableAcctIds());

        // Calculation range 8001 gives book 6001 account type A, and the account type record below
        // adds B through its entry rows. 5001 has no range, so both checks are false for it.
        save("cal_bd_calrange", 8001, "costaccount", BusinessDataServiceHelper.loadSingle(6001L, "cal_bd_costaccount"),
                "accounttype", "A", "status", "C", "enable", true);
        DynamicObject matAcct = BusinessDataServiceHelper.newDynamicObject("cal_bd_accounttype");
        matAcct.set("calrange", BusinessDataServiceHelper.loadSingle(8001L, "cal_bd_calrange"));
        matAcct.getDynamicObjectCollection("entry").addNew().set("accounttype", "B");
        matAcct.set("status", "C");
        matAcct.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {matAcct});
        assertTrue(AccountingSysHelper.isHasAcctType(Set.of(6001L), Set.of("A")));
        assertTrue(AccountingSysHelper.isHasAcctType(Set.of(6001L), Set.of("B")));
        assertFalse(AccountingSysHelper.isHasAcctType(Set.of(6001L), Set.of("C")));
        assertFalse(AccountingSysHelper.isHasAcctType(Set.of(5001L), Set.of("A")));
        assertTrue(AccountingSysHelper.isHasMatDimOrMat(Set.of(6001L)));
        assertFalse(AccountingSysHelper.isHasMatDimOrMat(Set.of(5001L)));

        // A group cost setting of book 6001 with one row per corporate org and its book; the
        // lookup returns corporate book id mapped to org id.
        DynamicObject grp = BusinessDataServiceHelper.newDynamicObject("cad_grpcostsetting");
        grp.set("costaccount", BusinessDataServiceHelper.loadSingle(6001L, "cal_bd_costaccount"));
        for (long[] p : new long[][] {{100, 5001}, {101, 6002}}) {
            DynamicObject row = grp.getDynamicObjectCollection("grpcostentry").addNew();
            row.set("corporg", org(p[0]));
            row.set("corpcostaccount", BusinessDataServiceHelper.loadSingle(p[1], "cal_bd_costaccount"));
        }
        SaveServiceHelper.save(new DynamicObject[] {grp});
        assertEquals(Map.of(5001L, 100L, 6002L, 101L), AccountingSysHelper.getRangeAcctIdOrgIdMap(6001L));

        // Filters books by account cost type, so B matches only 6002. The same argument returns
        // the identical map instance a second time, so the result is kept and reused. Null gives
        // an entry for each of the four books.
        Map<Long, String> types = AccountingSysHelper.getCostAcctIdTypeMap(Set.of("B"));
        assertEquals(Map.of(6002L, "B"), types);
        assertSame(types, AccountingSysHelper.getCostAcctIdTypeMap(Set.of("B")));
        assertEquals(4, AccountingSysHelper.getCostAcctIdTypeMap(null).size());
    }
}
