/*
 * Tests StopSyncBizBillHelper, which matches bills against cal_stopsyncbillset rows of its own
 * stop type. For every bill a setting matches, it appends ",billId" to that setting's failbill_tag
 * and returns a SynBillErrInfo keyed by bill id. For inventory actions it also returns only the
 * bills that were not stopped and writes a cal_businesslog row for each stopped bill. setUp saves
 * orgs 10 and 30, cost account 20 on a non-group book type, and inv setting 700, which matches
 * those orgs and is used by the inventory tests.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Date;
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

class StopSyncBizBillHelperTest {

    private DynamicObject org10;
    private DynamicObject org30;
    private DynamicObject acct;

    @BeforeEach
    void setUp() {
        Host.reset();
        org10 = saved(obj("bos_org", "id", 10L));
        org30 = saved(obj("bos_org", "id", 30L));
        acct = saved(obj("cal_bd_costaccount", "id", 20L, "booktype", saved(obj("cal_bd_booktype", "id", 2L, "isingroup", false))));
        // An inv setting of the same org, every field set, must not stop cal bills.
        setting(700L, "inv", org10, org30, "A", saved(obj("bd_warehouse", "id", 50L)), saved(obj("bd_material", "id", 40L)), null);
    }

    /**
     * Builds an unsaved entity from key/value pairs; saved persists it and returns the same
     * object.
     */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static DynamicObject saved(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Saves a setting with an empty failbill_tag. A 0L org, warehouse or material, or an empty or
     * blank account type, matches any value, and a null date sets no lower bound.
     */
    private static void setting(long id, String type, Object calorg, Object invOrg, String accountType, Object wh, Object mat, String date) {
        saved(obj("cal_stopsyncbillset", "id", id, "stoptype", type, "isfinish", false, "calorg", calorg, "storageorgunit", invOrg,
                "accounttype", accountType, "warehouse", wh, "material", mat, "bookdate", date == null ? null : Date.valueOf(date),
                "failbill_tag", ""));
    }

    /**
     * The saved record matches every field of setting 805: cal org 10, storage org 30, account
     * type A, warehouse 50 and material 40.
     */
    private DynamicObject costRecord(long billId, String date, DynamicObject account) {
        DynamicObject r = obj("cal_costrecord", "bizbillid", billId, "calorg", org10, "storageorgunit", org30,
                "bookdate", Date.valueOf(date), "costaccount", account);
        DynamicObject e = r.getDynamicObjectCollection("entry").addNew();
        e.set("accounttype", "A");
        e.set("warehouse", 50L);
        e.set("material", 40L);
        return saved(r);
    }

    /**
     * Reloads the setting so the tag is read as saved, not from a copy held by the test.
     */
    private static String tag(long settingId) {
        return BusinessDataServiceHelper.loadSingle(settingId, "cal_stopsyncbillset").getString("failbill_tag");
    }

    @Test
    void calSettingStopsBillsFromItsDate() {
        setting(800L, "cal", org10, 0L, " ", 0L, 0L, "2024-01-01");
        costRecord(1L, "2024-01-15", acct);
        costRecord(2L, "2023-12-20", acct);
        DynamicObject groupBook = saved(obj("cal_bd_booktype", "id", 3L, "isingroup", true));
        costRecord(3L, "2024-01-15", saved(obj("cal_bd_costaccount", "id", 21L, "booktype", groupBook)));
        // Bill 1 is on or after the setting's date and is stopped with error code "4". Bill 2 is
        // dated before it. Bill 3's cost account uses a book type with isingroup true, so it is
        // not stopped either. The inv setting 700 is not touched by a cal run.
        Map<Long, SynBillErrInfo> stopped = new StopSyncBizBillHelper().doStop(Set.of(1L, 2L, 3L), Set.of(10L));
        assertEquals(Set.of(1L), stopped.keySet());
        assertEquals("4", stopped.get(1L).getErrCode());
        assertEquals(",1", tag(800L));
        assertEquals("", tag(700L));
    }

    @Test
    void eachSettingFieldNarrowsTheMatch() {
        DynamicObject org31 = saved(obj("bos_org", "id", 31L));
        setting(801L, "cal", org10, org31, "", 0L, 0L, null);
        setting(802L, "cal", org10, 0L, "", 51L, 0L, null);
        setting(803L, "cal", org10, 0L, "B", 0L, 0L, null);
        setting(804L, "cal", org10, 0L, "", 0L, 41L, null);
        // Settings 801 to 804 each differ from the bill in exactly one field (storage org 31,
        // warehouse 51, account type B, material 41), so none matches. Setting 805 matches every
        // field, and a date equal to the bookdate still counts.
        setting(805L, "cal", org10, org30, "A", 50L, 40L, "2024-01-15");
        DynamicObject bill = costRecord(1L, "2024-01-15", acct);
        assertEquals(Set.of(1L), new StopSyncBizBillHelper().doStop(new DynamicObject[] {bill}).keySet());
        assertEquals(",1", tag(805L));
        for (long id = 801L; id <= 804L; id++) {
            assertEquals("", tag(id));
        }
        // An empty bill array and an empty map both give null rather than an empty result.
        assertNull(new StopSyncBizBillHelper().doStop(new DynamicObject[0]));
        assertNull(new StopSyncBizBillHelper().doStopSync(Map.of()));
    }

    @Test
    void coverModeSavesTheWholeTag() {
        // A stop_cover_update row with value true switches to cover mode, in which the whole tag
        // is saved. The stored "5" is kept and ",1" is appended to it.
        saved(obj("cal_dbparam", "key", "stop_cover_update", "value", "true"));
        setting(800L, "cal", org10, 0L, "", 0L, 0L, null);
        DynamicObject stopped = BusinessDataServiceHelper.loadSingle(800L, "cal_stopsyncbillset");
        stopped.set("failbill_tag", "5");
        saved(stopped);
        costRecord(1L, "2024-01-15", acct);
        // Each map value holds objects carrying calorg, and org 10 matches setting 800.
        Map<Long, SynBillErrInfo> map = new StopSyncBizBillHelper().doStopSync(Map.of(1L, Set.of(obj("x", "calorg", org10))));
        assertEquals(Set.of(1L), map.keySet());
        assertEquals("5,1", tag(800L));
        // Initial bills: the org comes from calorg when audited, from calorg_id otherwise.
        DynamicObject init = obj("cal_initbill", "calorg", org10, "bizbillid", 7L, "bookdate", Date.valueOf("2024-01-15"));
        DynamicObject row = init.getDynamicObjectCollection("entryentity").addNew();
        row.set("storageorgunit", org30);
        row.set("accounttype", "A");
        assertEquals(Set.of(7L), new StopSyncBizBillHelper().getStopSynMap4InitCal(new DynamicObject[] {init}, true).keySet());
        assertEquals(Set.of(7L), new StopSyncBizBillHelper().getStopSynMap4InitCal(new DynamicObject[] {init}, false).keySet());
        // Both initial-bill calls append bill 7, so ids are not de-duplicated in the tag.
        assertEquals("5,1,7,7", tag(800L));
    }

    private static DynamicObject bill(long id, String no, DynamicObject org, String date) {
        return saved(obj("im_purinbill", "id", id, "billno", no, "org", org, "bookdate", Date.valueOf(date)));
    }

    private static DynamicObject[] logs() {
        return BusinessDataServiceHelper.load("cal_businesslog", "id", new QFilter[0]);
    }

    @Test
    void invSettingsStopBillActions() {
        DynamicObject org31 = saved(obj("bos_org", "id", 31L));
        // Inv setting for storage org 31 that applies from 2024-02-01.
        setting(701L, "inv", org10, org31, "", 0L, 0L, "2024-02-01");
        DynamicObject b2 = bill(2L, "P2", org31, "2024-01-10");
        // A bill without a bookdate is not stopped by the dated setting.
        DynamicObject b4 = saved(obj("im_purinbill", "id", 4L, "billno", "P4", "org", org31));
        DynamicObject[] bills = {bill(1L, "P1", org30, "2024-01-10"), b2, bill(3L, "P3", org31, "2024-02-05"), b4};
        // Bill 1 in org 30 is stopped by setting 700, and bill 3 in org 31, dated after
        // 2024-02-01, is stopped by 701. Bill 2 is earlier than the date and bill 4 has no date,
        // so both are returned. The log for bill 1 records success "4", the bill's org and the
        // parameter map as JSON.
        assertArrayEquals(new DynamicObject[] {b2, b4}, new StopSyncBizBillHelper("inv").doStop4Inv("audit", Map.of("a", 1), bills, "syncBizBill"));
        assertEquals(",1", tag(700L));
        assertEquals(",3", tag(701L));
        DynamicObject log = BusinessDataServiceHelper.loadSingle("cal_businesslog", new QFilter("bizbillid", "=", 1L).toArray());
        assertEquals("P1", log.getString("bizbillnumber"));
        assertEquals("4", log.getString("success"));
        assertEquals(30L, log.getLong("org"));
        assertEquals("{\"a\":1}", log.getString("parammap_tag"));
        // A repeat call updates the logs it made; other actions pass through.
        new StopSyncBizBillHelper().doStop4Inv("audit", Map.of(), bills, "syncBizBill");
        // There are still two logs, one for each stopped bill, and the existing log is left with
        // isclose "0".
        assertEquals(2, logs().length);
        assertEquals("0", BusinessDataServiceHelper.loadSingle(log.getPkValue(), "cal_businesslog").getString("isclose"));
        // Actions other than audit and unaudit return the same array untouched.
        assertSame(bills, new StopSyncBizBillHelper().doStop4Inv("save", Map.of(), bills, "syncBizBill"));
    }

    @Test
    void unauditTakesTheCostRecordOrgAndCoverModeKeepsEarlierIds() {
        saved(obj("cal_dbparam", "key", "stop_cover_update", "value", "true"));
        DynamicObject org31 = saved(obj("bos_org", "id", 31L));
        // Bills 2 and 3 belong to org 31, but their cost records carry storage org 30.
        DynamicObject entity = saved(obj("bos_entityobject", "id", "im_purinbill", "number", "im_purinbill"));
        for (long id = 2L; id <= 3L; id++) {
            bill(id, "P" + id, org31, "2024-01-10");
            saved(obj("cal_costrecord", "bizbillid", id, "bizentityobject", entity, "billnumber", "P" + id,
                    "storageorgunit", org30, "bookdate", Date.valueOf("2024-01-10")));
        }
        StopSyncBizBillHelper helper = new StopSyncBizBillHelper("inv");
        DynamicObject[] b2 = BusinessDataServiceHelper.load("im_purinbill", "id", new QFilter("id", "=", 2L).toArray());
        // On unaudit the org is taken from the bill's cost record, org 30, so setting 700 stops
        // bill 2 and nothing is returned.
        assertEquals(0, helper.doStop4Inv("unaudit", Map.of(), b2, "syncBizBill").length);
        assertEquals(",2", tag(700L));
        DynamicObject[] b3 = BusinessDataServiceHelper.load("im_purinbill", "id", new QFilter("id", "=", 3L).toArray());
        // Another writer's id is kept when this helper writes again.
        assertEquals(0, new StopSyncBizBillHelper().doStop4Inv("unaudit", Map.of(), b3, "syncBizBill").length);
        // A second helper appends ",3" after the ",2" already saved by the first, and the first
        // helper's next write keeps ",3" as well.
        assertEquals(",2,3", tag(700L));
        helper.doStop4Inv("unaudit", Map.of(), b2, "syncBizBill");
        assertEquals(",2,3,2", tag(700L));
        // On audit the bill's own org, 31, is used, so setting 700 does not match and bill 3 is
        // returned. The log count stays at two, one per stopped bill, because the repeated unaudit
        // of bill 2 updates its log rather than adding one.
        assertEquals(1, helper.doStop4Inv("audit", Map.of(), b3, "syncBizBill").length);
        assertEquals(2, logs().length);
    }
}
