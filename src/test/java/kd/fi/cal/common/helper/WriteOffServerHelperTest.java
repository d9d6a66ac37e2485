/*
 * Checks WriteOffServerHelper against the in-memory host. It covers whether the write-off plan is
 * on for an org, which record entity name is chosen from that, and how the earliest book date is
 * saved and read back per period, cost account and type. Inventory parameters go into
 * t_im_invdbparam by raw SQL on the "scm" route. Calculation parameters and periods are made with
 * rec from ParamsHelperTest.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.ParamsHelperTest.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Host;

class WriteOffServerHelperTest {

    @BeforeEach
    void reset() {
        // Clearing the host before each test keeps rows from another test from changing the
        // parameter and book-date lookups.
        Host.reset();
    }

    /**
     * Writes one row straight into the inventory parameter table, in the column order id, org,
     * key, value.
     */
    private static void invParam(long id, long org, String key, String value) {
        DB.execute(new DBRoute("scm"), "insert into t_im_invdbparam (fid, forgid, fkey, fvalue) values (?, ?, ?, ?)",
                new Object[]{id, org, key, value});
    }

    @Test
    void writeOffPlanIsOnForTheOrgOrGlobally() {
        // Org 0 holds the global switch, off here. Org 100 turns the plan on for itself. Org 200
        // has only an unrelated key, so it falls back to the global row.
        invParam(1, 0, "iswriteoffplan", "0");
        invParam(2, 100, "iswriteoffplan", "1");
        invParam(3, 200, "otherkey", "1");

        assertTrue(WriteOffServerHelper.isWriteOffPlan(100L));
        assertFalse(WriteOffServerHelper.isWriteOffPlan(200L));
        // With the plan on, the payable and receivable verify records map to the two cost
        // write-off records, and any other entity name comes back unchanged.
        assertEquals("cal_purwfrecord", WriteOffServerHelper.getNewRecordEntityNum(100L, "ap_verifyrecord"));
        assertEquals("cal_salwfrecord", WriteOffServerHelper.getNewRecordEntityNum(100L, "ar_verifyrecord"));
        assertEquals("im_other", WriteOffServerHelper.getNewRecordEntityNum(100L, "im_other"));
        // Org 200 has the plan off, so even a mapped name is returned as given.
        assertEquals("ap_verifyrecord", WriteOffServerHelper.getNewRecordEntityNum(200L, "ap_verifyrecord"));
        // Turning the org 0 row on flips org 200 to true, which shows the global row is read when
        // the org has no row of its own.
        DB.execute(new DBRoute("scm"), "update t_im_invdbparam set fvalue = ? where forgid = 0", new Object[]{"1"});
        assertTrue(WriteOffServerHelper.isWriteOffPlan(200L));
    }

    @Test
    void bookDateKeepsTheEarliestPerPeriodBookAndType() {
        // Both parameters must be present; the gating test below shows null or an exception
        // without them.
        rec("cal_dbparam", "key", "query_pur_bookdate_model", "value", "1");
        rec("cal_dbparam", "key", "purwriteoff_update_hisdata", "value", "true");
        rec("bd_period", "id", 1L, "periodyear", 2024, "periodnumber", 1);
        rec("bd_period", "id", 2L, "periodyear", 2024, "periodnumber", 2);
        rec("bd_period", "id", 3L, "periodyear", 2025, "periodnumber", 1);

        // All saves use account 5001 and type A. Period 1 gets three dates, and only the earliest
        // of them, 2024-01-05, survives.
        WriteOffServerHelper.saveCalPurWriteoffBookdate(2L, 5001L, Date.valueOf("2024-01-01"), "A");
        WriteOffServerHelper.saveCalPurWriteoffBookdate(3L, 5001L, Date.valueOf("2023-12-01"), "A");
        WriteOffServerHelper.saveCalPurWriteoffBookdate(1L, 5001L, Date.valueOf("2024-01-10"), "A");
        WriteOffServerHelper.saveCalPurWriteoffBookdate(1L, 5001L, Date.valueOf("2024-01-05"), "A");
        WriteOffServerHelper.saveCalPurWriteoffBookdate(1L, 5001L, Date.valueOf("2024-01-20"), "A");
        assertEquals(Date.valueOf("2024-01-05"), WriteOffServerHelper.getMinBookDateByPurAccountId(5001L, 1L, "A"));
        // Saving from a record takes period, account and date from its fields. 2024-01-02 beats
        // 01-05 for type A, and type B gets its own first row.
        DynamicObject record = rec("cal_purwfrecord", "writeoffperiod", 1L, "costaccount", 5001L, "bookdate", Date.valueOf("2024-01-02"));
        WriteOffServerHelper.saveCalPurWriteoffBookdate(record, "A");
        WriteOffServerHelper.saveCalPurWriteoffBookdate(record, "B");

        assertEquals(Date.valueOf("2024-01-02"), WriteOffServerHelper.getMinBookDateByPurAccountId(5001L, 1L, "A"));
        // With no period and no type, the minimum spans every row, so period 3's 2023-12-01 wins.
        assertEquals(Date.valueOf("2023-12-01"), WriteOffServerHelper.getMinBookDateByPurAccountId(5001L, null, null));
        assertEquals(Date.valueOf("2023-12-01"), WriteOffServerHelper.getMinBookDateByPurAccountIds(Set.of(5001L), null, null, "A", null, null, null));
        // Periods before 2024/2 by year*100+number: only 2024/1 (2025/1 is 202501).
        assertEquals(Date.valueOf("2024-01-02"), WriteOffServerHelper.getMinBookDateByPurAccountIds(Set.of(5001L), null, null, "A", 202402, null, null));
        // A period id of 2 in the sixth argument bounds the result like 202402 does, leaving
        // period 1's 2024-01-02.
        assertEquals(Date.valueOf("2024-01-02"), WriteOffServerHelper.getMinBookDateByPurAccountIds(Set.of(5001L), null, null, "A", null, 2L, null));
        // With an empty type and the period set {2}, only period 2's row counts, giving
        // 2024-01-01.
        assertEquals(Date.valueOf("2024-01-01"), WriteOffServerHelper.getMinBookDateByPurAccountIds(Set.of(5001L), 2L, 2L, "", null, null, Set.of(2L)));
        // An account with no saved rows gives null, not an exception.
        assertNull(WriteOffServerHelper.getMinBookDateByPurAccountIds(Set.of(5002L), null, null, "A", null, null, null));
    }

    @Test
    void bookDateQueriesAreGatedByTheDbParams() {
        // With no cal_dbparam rows at all, both queries return null rather than failing.
        assertNull(WriteOffServerHelper.getMinBookDateByPurAccountId(5001L, 1L, "A"));
        assertNull(WriteOffServerHelper.getMinBookDateByPurAccountIds(Set.of(5001L), null, null, "A", null, null, null));
        Host.reset();
        // Setting only query_pur_bookdate_model, without purwriteoff_update_hisdata, makes both
        // queries throw, and the message names the minimum book date.
        rec("cal_dbparam", "key", "query_pur_bookdate_model", "value", "1");
        KDBizException e = assertThrows(KDBizException.class, () -> WriteOffServerHelper.getMinBookDateByPurAccountId(5001L, 1L, "A"));
        assertTrue(e.getMessage().contains("核销最小记账日期"), e.getMessage());
        assertThrows(KDBizException.class, () -> WriteOffServerHelper.getMinBookDateByPurAccountIds(Set.of(5001L), null, null, "A", null, null, null));
    }
}
