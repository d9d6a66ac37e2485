/*
 * Exercises CostPriceLogHelper against one saved cost record, id 100, with two entries that differ
 * on every filter the helper applies. The first tests build entry value maps in four ways: by
 * entry and bill ids, by org and business bill, by cost account and material within a period, and
 * by row index. The next tests turn a CostPriceResultInfo into success or failure log objects. The
 * last test saves logs and reads them back. Every test depends on setUp running after Host.reset,
 * so the fixed ids below are seeded again for each test.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.AccountingSysHelperTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.fi.cal.common.model.CostPriceResultInfo;

class CostPriceLogHelperTest {

    /**
     * Kept in a field so the save test can attach a calculation policy to account 20 after setUp
     * has saved it.
     */
    private DynamicObject acct;

    @BeforeEach
    void setUp() {
        // Runs before any save so the fixed ids used below are seeded afresh for each test.
        Host.reset();
        DynamicObject mat = save("bd_material", 40L, "name", "M1");
        DynamicObject wh = save("bd_warehouse", 50L, "name", "W1");
        DynamicObject dim = save("cal_caldimension", 7L, "caldimension", "material,warehouse");
        DynamicObject basis = save("cal_dividebasis", 8L, "dividebasis", "warehouse");
        // The account's divide basis is the warehouse basis, which is why entry 1000's
        // allocation-basis label later reads W1.
        acct = save("cal_bd_costaccount", 20L, "dividebasis", basis);
        // Range 1 has no entries, range 2 has one: only range 1 shows the allocation-basis label.
        DynamicObject range1 = save("cal_bd_calrange", 1L, "masterid", 1L, "enable", true, "caldimension", dim);
        // Built directly so that an entry row can be added before saving; that one entry is what
        // sets range 2 apart from range 1.
        DynamicObject range2 = BusinessDataServiceHelper.newDynamicObject("cal_bd_calrange");
        range2.set("id", 2L);
        range2.set("masterid", 2L);
        range2.set("enable", true);
        range2.getDynamicObjectCollection("entry").addNew().set("seq", 1);
        SaveServiceHelper.save(new DynamicObject[] {range2});
        DynamicObject org = save("bos_org", 10L, "name", "O1");
        // bookdate 1000 falls inside the 0–2000 period but before 1500, which the cost-account
        // test relies on; bizbillid 1 is what the org-and-bill query matches.
        DynamicObject rec = save("cal_costrecord", 100L, "calorg", org, "costaccount", acct, "billno", "CR1",
                "bizbillid", 1L, "isvoucher", false, "bookdate", new Date(1000L));
        addEntry(rec, 1000L, mat, wh, range1, dim, "A", "1");
        // Entry 1001 has no warehouse, the range with an entry, account type C and rework flag
        // "0", so each query below can exclude it.
        addEntry(rec, 1001L, mat, null, range2, dim, "C", "0");
        SaveServiceHelper.save(new DynamicObject[] {rec});
    }

    /**
     * Adds the entry to the record in memory only; setUp saves the record once, after both entries
     * are added.
     */
    private static void addEntry(DynamicObject rec, long id, DynamicObject mat, DynamicObject wh, DynamicObject range,
            DynamicObject dim, String accounttype, String isrework) {
        DynamicObject e = rec.getDynamicObjectCollection("entry").addNew();
        e.set("id", id);
        e.set("material", mat);
        e.set("warehouse", wh);
        e.set("calrange", range);
        e.set("caldimension", dim);
        e.set("accounttype", accounttype);
        e.set("isrework", isrework);
    }

    @Test
    void buildEntryIdValueMapLabelsDimensions() {
        // Entry ids and bill ids select the rows, and "1" comes back as pricetype; the dimension
        // label joins each dimension's name with '+', so material M1 and warehouse W1 give M1+W1,
        // under the key spelled materiel for the material.
        Map<Long, Map<String, Object>> map = CostPriceLogHelper.buildEntryIdValueMap(Set.of(1000L, 1001L), Set.of(100L), "1");
        Map<String, Object> v = map.get(1000L);
        assertEquals(10L, v.get("calorg"));
        assertEquals(40L, v.get("materiel"));
        assertEquals("CR1", v.get("pricebillno"));
        assertEquals("M1+W1", v.get("caldimensionstr"));
        assertEquals("W1", v.get("dividebasisstr"));
        assertEquals(1000L, v.get("pricebillentryid"));
        assertEquals("1", v.get("pricetype"));
        // No warehouse gives the empty label; a range with entries gives no allocation-basis label.
        assertEquals("M1+空", map.get(1001L).get("caldimensionstr"));
        assertEquals("空", map.get(1001L).get("dividebasisstr"));
        // An empty entry-id set with null bill ids gives an empty map rather than an error.
        assertTrue(CostPriceLogHelper.buildEntryIdValueMap(Set.of(), null, "1").isEmpty());
    }

    @Test
    void byOrgAndBillLeavesOutAccountTypesCAndE() {
        // Org 10 with business bill 1 matches both entries, but only 1000 is returned because 1001
        // has account type C; bill 2 matches nothing.
        Map<Long, Map<String, Object>> map = CostPriceLogHelper.buildEntryIdValueMapByOrgAndBill(Set.of(10L), Set.of(1L), "1");
        assertEquals(Set.of(1000L), map.keySet());
        assertTrue(CostPriceLogHelper.buildEntryIdValueMapByOrgAndBill(Set.of(10L), Set.of(2L), "1").isEmpty());
    }

    @Test
    void byCostAccountAndMaterialTakesReworkEntriesInPeriod() {
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("bd_period");
        period.set("begindate", new Date(0L));
        period.set("enddate", new Date(2000L));
        Map<Long, Set<Long>> params = Map.of(20L, Set.of(40L));
        // Account 20 maps to material 40; only entry 1000, with rework flag "1" and bookdate 1000
        // inside 0–2000, is returned.
        assertEquals(Set.of(1000L), CostPriceLogHelper.buildEntryIdValueMapByCostAccountAndMaterial(params, "1",
                Map.of(20L, period)).keySet());
        // Moving the period start to 1500 puts bookdate 1000 outside the period, so nothing is
        // returned.
        period.set("begindate", new Date(1500L));
        assertTrue(CostPriceLogHelper.buildEntryIdValueMapByCostAccountAndMaterial(params, "1",
                Map.of(20L, period)).isEmpty());
    }

    @Test
    void rowIndexValueMapKeepsIntegerAndLongRows() {
        List<Map<String, Object>> parms = new ArrayList<>();
        // The Integer rowIndex 3 becomes key 3L; the second row's rowIndex is the String "4" and
        // that row is dropped; the input key material is not copied to materiel.
        parms.add(new HashMap<>(Map.of("rowIndex", 3, "calorg", 10L, "material", 40)));
        parms.add(new HashMap<>(Map.of("rowIndex", "4", "calorg", 10L)));
        Map<Long, Map<String, Object>> map = CostPriceLogHelper.buildRowIndexValueMapByParms(parms, "2");
        assertEquals(Set.of(3L), map.keySet());
        assertEquals(10L, map.get(3L).get("calorg"));
        assertNull(map.get(3L).get("materiel"));
    }

    @Test
    void successLogsOneRowPerSubElementOrOneForTheEntry() {
        CostPriceResultInfo result = new CostPriceResultInfo();
        // With no sub-element costs, the entry unit cost alone gives one success log, status "su",
        // carrying the amount, scheme and price source.
        result.putEntryUnitcostMap("price", new BigDecimal("12.5"));
        result.setPriceschemeId(3L);
        result.setSrcPriceName("LAST");
        List<DynamicObject> logs = CostPriceLogHelper.buildCostPriceLogByResult(result,
                new HashMap<>(Map.of("costaccount", 20L, "calorg", 10L)), 1L);
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals("su", log.getString("pricestatus"));
        assertEquals(new BigDecimal("12.5"), log.getBigDecimal("priceamount"));
        assertEquals(3L, log.getLong("pricescheme"));
        assertEquals("LAST", log.getString("pricesource"));

        // Two sub-element unit costs give one log each; the call with calorg but no costaccount
        // still builds both, while an empty parameter map builds none.
        result.putCostSubElementUnitcostMap(501L, BigDecimal.ONE);
        result.putCostSubElementUnitcostMap(502L, BigDecimal.TEN);
        assertEquals(2, CostPriceLogHelper.buildCostPriceLogByResult(result, new HashMap<>(Map.of("calorg", 10L)), 1L).size());
        assertTrue(CostPriceLogHelper.buildCostPriceLogByResult(result, new HashMap<>(), 1L).isEmpty());
    }

    @Test
    void failLogsCutLongMessages() {
        CostPriceResultInfo result = new CostPriceResultInfo();
        String msg = "x".repeat(250);
        result.setErrMsg(msg);
        Map<Long, Map<String, Object>> values = new HashMap<>();
        // Only entry 1000 has values, so entry 1001 produces no failure log.
        values.put(1000L, new HashMap<>(Map.of("calorg", 10L, "srcbilldatetime", new Date())));
        List<DynamicObject> logs = CostPriceLogHelper.buildFailCostPriceLogByResult(result, List.of(1000L, 1001L), values, "MAN");
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals("fa", log.getString("pricestatus"));
        // log_tag keeps the whole 250-character message while log is cut to 203 characters;
        // srcbilldatetime from the values is not copied and stays null.
        assertEquals(msg, log.getString("log_tag"));
        assertEquals(203, log.getString("log").length());
        assertEquals("MAN", log.getString("pricesource"));
        assertNull(log.getDate("srcbilldatetime"));
    }

    @Test
    void saveSetsPriceTypeAndCurrencyFromTheBooksPolicy() {
        DynamicObject currency = save("bd_currency", 1L, "name", "CNY");
        // Account 20 gets a policy with currency 1; account 21, used for the second log, does not
        // exist.
        acct.set("calpolicy", save("cal_bd_calpolicy", 9L, "currency", currency));
        SaveServiceHelper.save(new DynamicObject[] {acct});
        DynamicObject log = CostPriceLogHelper.buildCostPriceLog(new HashMap<>(Map.of("costaccount", 20L, "pricetype", "1")));
        DynamicObject other = CostPriceLogHelper.buildCostPriceLog(new HashMap<>(Map.of("costaccount", 21L, "pricetype", "1")));
        // An empty pricetype argument keeps each log's own "1"; currency comes from account 20's
        // policy, and the log for missing account 21 keeps currency 0; both logs are saved.
        CostPriceLogHelper.saveCalCostLogDys(new HashSet<>(List.of(log, other)), "");
        assertEquals(2, QueryServiceHelper.query("cal_getcostprice_log", "id", null).size());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(log.getPkValue(), "cal_getcostprice_log");
        assertEquals("1", saved.getString("pricetype"));
        assertEquals(1L, saved.getLong("currency"));
        // Saving the same log again with "2" overwrites its stored pricetype.
        CostPriceLogHelper.saveCalCostLogDys(Set.of(log), "2");
        assertEquals("2", BusinessDataServiceHelper.loadSingle(log.getPkValue(), "cal_getcostprice_log").getString("pricetype"));
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(other.getPkValue(), "cal_getcostprice_log").getLong("currency"));
    }
}
