/*
 * Exercises DiffSubelementsHelper, which adds missing cost sub-element rows and prunes zero or
 * disabled ones on cost records, cost adjust bills, standard-cost difference bills and init bills.
 * Most tests first switch on the cal_bal_data_compression parameter through paramOn. The
 * compression-off test shows that completion, insertion, deletion and pair building then do
 * nothing, while removal of disabled rows still works. Small helpers build the fixtures: catalogue
 * registers enabled, synced sub-elements whose element id is the sub id plus 1000, and detail
 * writes zero-cost detail rows. details, ids and subIds turn results into ordered strings and
 * sorted sets for the asserts.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormModel;
import kd.bos.standin.Host;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.model.CostPriceResultInfo;

class DiffSubelementsHelperTest {

    /**
     * DEF and DEF_ELE form a sub-element/element pair that the helper keeps even when all its
     * amounts are zero, as the delete, insert and pair tests show.
     */
    private static final long DEF = 773175233367685120L;
    private static final long DEF_ELE = 773126985240072192L;
    private static final BigDecimal Z = BigDecimal.ZERO;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Creates an unsaved object; the varargs come in alternating field-name and value order.
     */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        set(o, kv);
        return o;
    }

    /**
     * kv must hold an even number of items, and each even position must be a String field name.
     */
    private static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Adds a row to the owner's named entry collection and fills it in the same way as obj.
     */
    private static DynamicObject row(DynamicObject owner, String entry, Object... kv) {
        return set(owner.getDynamicObjectCollection(entry).addNew(), kv);
    }

    private static void paramOn() {
        // Turns on the parameter that gates most helper methods; tests that skip this call check
        // the behaviour with it off.
        save(obj("cal_dbparam", "key", "cal_bal_data_compression", "value", "true"));
    }

    /** Sub-elements (enabled, synced) with element id sub + 1000. */
    private static void catalogue(long... subIds) {
        // Each sub id s gets element s + 1000, so sub 2004 maps to element 3004 in the later
        // asserts.
        for (long s : subIds) {
            DynamicObject ele = save(obj("cad_element", "id", s + 1000, "number", "E" + s));
            DynamicObject sub = save(obj("cad_subelement", "id", s, "number", "S" + s, "syncflag", true, "enable", true));
            save(obj("cad_elementdetail", "element", ele, "subelement", sub));
        }
    }

    private static DynamicObject sub(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cad_subelement");
    }

    private static List<Object[]> rows(Object[]... rows) {
        return new ArrayList<>(Arrays.asList(rows));
    }

    /** "seqnum:sub" of an entry's cost-record details, by seqnum. */
    private static String details(long entryId) {
        // Ordered by seqnum so the string shows the position at which added rows were placed, for
        // example "1:2001,3:2003".
        return QueryServiceHelper.query("cal_costrecord_detail", "seqnum,costsubelement",
                new QFilter("entryid", "=", entryId).toArray(), "seqnum").stream()
                .map(d -> d.getInt("seqnum") + ":" + d.getLong("costsubelement")).collect(Collectors.joining(","));
    }

    private static void detail(long id, long entryId, int seq, long subId, Object... kv) {
        // kv is applied after the zero defaults, so a caller can override fields such as
        // actualcost.
        save(set(obj("cal_costrecord_detail", "id", id, "entryid", entryId, "seqnum", seq, "costsubelement", subId,
                "actualcost", Z, "unitactualcost", Z, "standardcost", Z, "unitstandardcost", Z), kv));
    }

    private static Set<Long> ids(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getLong("id")).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<Long> subIds(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getLong("costsubelement")).collect(Collectors.toCollection(TreeSet::new));
    }

    /** A cost record: bill 1 whose account calculates by element, entries 11 (details) and 12 (none). */
    private static void costRecord() {
        DynamicObject acct = save(obj("cal_bd_costaccount", "id", 100L,
                "calpolicy", save(obj("cal_bd_calpolicy", "id", 7L, "calbycostelement", true))));
        DynamicObject rec = obj("cal_costrecord", "id", 1L, "costaccount", acct);
        row(rec, "entry", "id", 11L);
        row(rec, "entry", "id", 12L);
        save(rec);
    }

    @Test
    void missingZeroCostDetailRowsAreSavedAfterTheEntrysLastSeq() {
        paramOn();
        catalogue(2001, 2002, 2004);
        costRecord();
        // These values are copied onto the existing details so the added row can be checked for
        // inherited material, unit, currency and quantity.
        Object[] entryValues = {"material", 500L, "currency", 1L, "baseunit", 600L, "baseqty", new BigDecimal(4)};
        detail(901, 11, 1, 2001, entryValues);
        // 2003 is not catalogued and sits at seq 3, the highest seq on entry 11.
        detail(902, 11, 3, 2003, entryValues);
        BigDecimal one = BigDecimal.ONE;
        // Column 0 is the entry id, 1 the sub-element and 2 the amount: 2001 already exists,
        // 2004's amount is zero and entry 12 has no detail rows, so only 2002 is added, at seq 4
        // (last seq 3 plus 1).
        DiffSubelementsHelper.completeCostRecordSubentry(rows(new Object[] {11L, 2001L, one}, new Object[] {11L, 2002L, one},
                new Object[] {11L, 2004L, Z}, new Object[] {12L, 2002L, one}), 0, 1, new int[] {2});
        assertEquals("1:2001,3:2003,4:2002", details(11));
        // completeAllSubEle adds the catalogued sub-elements still missing from entry 11, so 2004
        // lands at seq 5; entry 12 still gets nothing.
        DiffSubelementsHelper.completeAllSubEle("cal_costrecord", new Long[] {1L}, null);
        assertEquals("1:2001,3:2003,4:2002,5:2004", details(11));
        assertEquals("", details(12));
        // The added row takes element 3004 from the catalogue, material 500, unit 600, currency 1
        // and quantity 4 from the entry's existing details, and zero actual cost.
        DynamicObject added = QueryServiceHelper.queryOne("cal_costrecord_detail", "costelement,material,baseunit,currency,baseqty,actualcost",
                new QFilter("costsubelement", "=", 2004L).toArray());
        assertEquals("3004 500 600 1 4 0", added.getLong("costelement") + " " + added.getLong("material") + " " + added.getLong("baseunit")
                + " " + added.getLong("currency") + " " + added.getBigDecimal("baseqty").intValue() + " " + added.getBigDecimal("actualcost").signum());
    }

    @Test
    void chunkedReadAtFourThousandEntriesCompletesTheSame() {
        paramOn();
        catalogue(2002);
        detail(901, 11, 2, 2001);
        List<Object[]> params = new ArrayList<>();
        // 4000 entry ids each ask for 2002, and no amount column is passed; only entry 11 has a
        // detail row.
        for (long e = 1; e <= 4000; e++) {
            params.add(new Object[] {e, 2002L});
        }
        DiffSubelementsHelper.completeCostRecordSubentry(params, 0, 1);
        // Entry 11 gets 2002 at seq 3, after its seq 2 row; the other 3999 entries get nothing,
        // which leaves two detail rows in all.
        assertEquals("2:2001,3:2002", details(11));
        assertEquals(2, QueryServiceHelper.query("cal_costrecord_detail", "id", null).size());
    }

    @Test
    void missingSubRowsAreAddedToCostRecordObjects() {
        paramOn();
        catalogue(2001, 2002);
        DynamicObject unit = save(obj("bd_measureunits", "id", 600L, "number", "kg"));
        DynamicObject rec = obj("cal_costrecord", "localcurrency", save(obj("bd_currency", "id", 1L)));
        DynamicObject entry = row(rec, "entry", "id", 11L, "material", save(obj("bd_material", "id", 500L)), "baseunit", unit,
                "baseqty", new BigDecimal(4));
        row(entry, "subentrycostelement", "seq", 1, "costsubelement", sub(2001));
        // Maps entry 11 to the sub-elements it must end up with; 2001 is already present.
        DiffSubelementsHelper.completeCostRecordSubentryDyc(List.of(rec), Map.of(11L, Set.of(2001L, 2002L)));
        DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentrycostelement");
        assertEquals(2, subs.size());
        DynamicObject added = subs.get(1);
        // The new row gets element 3002 from the catalogue and seq 2 after the existing row,
        // material, unit and quantity from the entry, and currency 1 from the record's
        // localcurrency.
        assertEquals("2002 3002 2 500 1 4 kg", added.getLong("costsubelement_id") + " " + added.getLong("costelement_id") + " "
                + added.getInt("seq") + " " + added.getLong("sub_material_id") + " " + added.getLong("sub_currency_id") + " "
                + added.getBigDecimal("sub_baseqty").intValue() + " " + added.getString("sub_baseunit.number"));
    }

    @Test
    void pairBuildersKeepNonZeroOrDefaultMaterialPairs() {
        paramOn();
        // Columns 2 and 3 are amounts: sub 5 is all zero and dropped, 6 stays because 1.2 is
        // nonzero even though the other amount is null, and DEF stays with no amount at all.
        assertEquals(Map.of(10L, Set.of(6L), 11L, Set.of(DEF)), DiffSubelementsHelper.buildEntryIdSubEleIdsMap(
                rows(new Object[] {10L, 5L, Z, Z}, new Object[] {10L, 6L, null, new BigDecimal("1.2")}, new Object[] {11L, DEF, null, Z}),
                0, 1, new int[] {2, 3}));
        DynamicObject priced = obj("cal_costrecord_detail", "sub_unitstandardcost", new BigDecimal(2), "sub_standardcost", Z);
        DynamicObject zero = obj("cal_costrecord_detail", "sub_unitstandardcost", Z, "sub_standardcost", Z);
        // Keys are "entryId,subId": 7 has a unit standard cost, 8's costs are zero and 9 has no
        // detail, so only 7 remains.
        assertEquals(Map.of(20L, Set.of(7L)), DiffSubelementsHelper.buildEntryIdSubEleIdsMap4Act2Std(
                rows(new Object[] {20L, 7L}, new Object[] {20L, 8L}, new Object[] {20L, 9L}), Map.of("20,7", priced, "20,8", zero)));
        CostPriceResultInfo ok = new CostPriceResultInfo();
        ok.setSuccess(true);
        ok.setDetail(true);
        ok.setEntryId(30L);
        ok.putCostSubElementUnitcostMap(2001L, new BigDecimal("1.2"));
        ok.putCostSubElementUnitcostMap(2002L, null);
        CostPriceResultInfo failed = new CostPriceResultInfo();
        failed.setDetail(true);
        failed.putCostSubElementUnitcostMap(2003L, BigDecimal.TEN);
        // Only successful detail results count, and null unit costs are skipped, so only (30,
        // 2001) comes out.
        List<Object[]> params = DiffSubelementsHelper.buildEntryEleParam4Price(List.of(ok, failed));
        assertEquals("[[30, 2001]]", params.stream().map(Arrays::toString).collect(Collectors.toList()).toString());
        // Each entry/sub pair in the map becomes one {entryId, subId} array.
        assertEquals("[40, 1]", Arrays.toString(DiffSubelementsHelper.convertEntIdSubEleIds2Params(Map.of(40L, Set.of(1L))).get(0)));
    }

    @Test
    void costAdjustDetailsAreInsertedWithADefaultMaterialRowPerEntry() {
        paramOn();
        // Each row holds amount, entry id, sub id and element id; entries 31 and 32 map to
        // materials 500/501 and currencies 1/2.
        DiffSubelementsHelper.insertCostElements4CostAdjust(rows(new Object[] {new BigDecimal("7.5"), 31L, 2002L, 3002L},
                new Object[] {Z, 31L, 2003L, 3003L}, new Object[] {Z, 32L, DEF, DEF_ELE}), Map.of(31L, 500L, 32L, 501L), Map.of(31L, 1L, 32L, 2L));
        List<String> got = DB.query(new DBRoute("cal"), "select fdetailid,fentryid,fcostelementid,fcostsubelementid,fmaterialid,fadjustamt,fcurrencyid"
                + " from t_cal_costadjust_detail order by fentryid,fcostsubelementid", new Object[0], rs -> {
                    List<String> out = new ArrayList<>();
                    while (rs.next()) {
                        assertTrue(rs.getLong(1) > 0);
                        out.add(rs.getLong(2) + " " + rs.getLong(3) + " " + rs.getLong(4) + " " + rs.getLong(5) + " "
                                + rs.getBigDecimal(6).stripTrailingZeros().toPlainString() + " " + rs.getLong(7));
                    }
                    return out;
                });
        // 2003 with a zero amount is not inserted and 2002 keeps 7.5; each entry gets a zero DEF
        // row, including 31, whose input had none.
        assertEquals(List.of("31 3002 2002 500 7.5 1", "31 " + DEF_ELE + " " + DEF + " 500 0 1", "32 " + DEF_ELE + " " + DEF + " 501 0 2"), got);
    }

    @Test
    void zeroDetailRowsAreDeletedExceptTheDefaultMaterialRow() {
        paramOn();
        costRecord();
        detail(901, 11, 1, DEF);
        detail(902, 11, 2, 2002);
        detail(903, 11, 3, 2003, "actualcost", new BigDecimal(5));
        // 902 is all zero and is deleted; 901 (DEF) and 903 (actual cost 5) stay.
        DiffSubelementsHelper.deleteZeroSubEle("cal_costrecord", new Long[] {1L}, null);
        assertEquals(Set.of(901L, 903L), ids(QueryServiceHelper.query("cal_costrecord_detail", "id", null)));
        detail(904, 11, 4, 2004);
        // The sub-entity variant with entry filter 11 removes the newly added zero row 904 and
        // leaves the rest.
        DiffSubelementsHelper.deleteZeroSubEle4CostRec("cal_costrecord_subentity", new Long[] {1L}, new Long[] {11L});
        assertEquals(Set.of(901L, 903L), ids(QueryServiceHelper.query("cal_costrecord_detail", "id", null)));

        // Saved as cal_costadjust_subentity but read back below through cal_costadjustbill and
        // from cal_costadjust_detail, and both show the same rows.
        DynamicObject adj = obj("cal_costadjust_subentity", "id", 2L);
        DynamicObject adjEntry = row(adj, "entryentity", "id", 31L);
        Object[][] adjRows = {{911L, DEF, Z}, {912L, 2002L, Z}, {913L, 2003L, new BigDecimal(5)}};
        for (Object[] r : adjRows) {
            row(adjEntry, "subentryentity", "id", r[0], "costsubelement", r[1], "sub_adjustamt", r[2]);
        }
        save(adj);
        // Only 912 is zero with a sub-element other than DEF, so only 912 is removed.
        DiffSubelementsHelper.deleteZeroSubEle("cal_costadjust_subentity", new Long[] {2L}, new Long[] {31L});
        assertEquals(Set.of(911L, 913L), ids(BusinessDataServiceHelper.loadSingle(2L, "cal_costadjustbill")
                .getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity")));
        assertEquals(Set.of(911L, 913L), ids(QueryServiceHelper.query("cal_costadjust_detail", "id", null)));

        DynamicObject init = obj("cal_initbill", "id", 3L);
        DynamicObject initEntry = row(init, "entryentity", "id", 41L);
        row(initEntry, "subentryentity", "id", 921L, "costsubelement", DEF, "sub_amount", Z);
        row(initEntry, "subentryentity", "id", 922L, "costsubelement", 2002L, "sub_yearinqty", new BigDecimal(5));
        row(initEntry, "subentryentity", "id", 923L, "costsubelement", 2003L, "sub_yearissuecostdiff", new BigDecimal(6));
        save(init);
        // 922 carries only a quantity and is removed, 923 carries a cost difference and stays, and
        // 921 stays as DEF: a quantity alone does not keep a row.
        DiffSubelementsHelper.deleteZeroSubEle("cal_initbill", new Long[] {3L}, null);
        assertEquals(Set.of(921L, 923L), ids(BusinessDataServiceHelper.loadSingle(3L, "cal_initbill")
                .getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity")));
    }

    @Test
    void zeroSubRowsArePrunedFromAdjustAndStdDiffBills() {
        paramOn();
        DynamicObject adj = obj("cal_costadjust_subentity");
        DynamicObject other = obj("cal_costadjustbill");
        DynamicObject diff = obj("cal_stdcostdiffbill");
        for (DynamicObject bill : List.of(adj, other, diff)) {
            DynamicObject entry = row(bill, "entryentity");
            row(entry, "subentryentity", "costsubelement", 2002L, "sub_adjustamt", Z);
            row(entry, "subentryentity", "costsubelement", DEF, "sub_adjustamt", Z);
            row(entry, "subentryentity", "costsubelement", 2003L, "sub_adjustamt", Z, "ddiff_y", BigDecimal.ONE);
        }
        // For cal_costadjust_subentity only sub_adjustamt counts, so 2003 is removed despite
        // ddiff_y and DEF stays alone.
        DiffSubelementsHelper.removeZeroSubEntry4CostAdjustBill(new DynamicObject[] {adj});
        // The same call on a cal_costadjustbill object removes nothing, so the entity name decides
        // whether pruning applies.
        DiffSubelementsHelper.removeZeroSubEntry4CostAdjustBill(new DynamicObject[] {other});
        // The std-diff variant also counts ddiff_y, so 2003 is kept beside DEF.
        DiffSubelementsHelper.removeZeroSubEntry4StdCostDiffBill(new DynamicObject[] {diff});
        assertEquals(Set.of(DEF), subIds(adj.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity")));
        assertEquals(3, other.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").size());
        assertEquals(Set.of(DEF, 2003L), subIds(diff.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity")));

        Set<CostAdjustDetailParams> params = new HashSet<>();
        // Constructor order is entry, element, sub-element, then amounts; 2003 has a 1 in the
        // fourth amount.
        params.add(new CostAdjustDetailParams(51L, 3002L, 2002L, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z));
        params.add(new CostAdjustDetailParams(51L, 3003L, 2003L, Z, Z, Z, BigDecimal.ONE, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z));
        params.add(new CostAdjustDetailParams(51L, DEF_ELE, DEF, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z, Z));
        // The map's set is pruned in place, so it must be mutable, a HashSet here.
        DiffSubelementsHelper.removeZeroSubEntry4EntryId2CostAdjustDetailParamsMap(Map.of(51L, params));
        assertEquals(Set.of(DEF, 2003L), params.stream().map(p -> (Long) p.getCostSubElementId()).collect(Collectors.toSet()));
    }

    @Test
    void initBillKeepsTheOrgsMaterialDefaultAndDropsAllZeroRows() {
        paramOn();
        catalogue(2005);
        // Org 9 with material 500 has 2005 as its material sub-element.
        save(obj("cad_subelement_material", "org", 9L, "material", 500L, "subelement", 2005L));
        DynamicObject bill = obj("cal_initbill", "calorg", save(obj("bos_org", "id", 9L)));
        DynamicObject entry = row(bill, "entryentity", "material", save(obj("bd_material", "id", 500L)));
        row(entry, "subentryentity", "costsubelement", sub(2005), "sub_amount", Z);
        row(entry, "subentryentity", "costsubelement", 2002L, "sub_yearinqty", BigDecimal.ONE);
        row(entry, "subentryentity", "costsubelement", 2003L, "sub_price", new BigDecimal(3));
        // 2005 has a zero amount but is the org's default for the material and stays; 2002 has
        // only a quantity and goes; 2003 stays for its price.
        DiffSubelementsHelper.removeZeroSubEntry4InitCalBill(new DynamicObject[] {bill});
        DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentryentity");
        assertEquals(Set.of(2003L, 2005L), subIds(subs));
        // DEF is now the protected id, so 2005 is removed; a repeat call leaves the single
        // remaining row.
        DiffSubelementsHelper.removeAllAmtZeroSubEntry4InitBill(subs, 0, DEF);
        assertEquals(Set.of(2003L), subIds(subs));
        DiffSubelementsHelper.removeAllAmtZeroSubEntry4InitBill(subs, 0, DEF);
        assertEquals(1, subs.size());
    }

    @Test
    void disabledSubRowsArePrunedOnByElementAccountsWhileCompressionIsOff() {
        // No paramOn call here, which shows that disabled rows are removed even with compression
        // off.
        catalogue(2001, 2002);
        save(set(sub(2002), "enable", false));
        DynamicObject[] bills = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            // Bill 0's policy calculates by cost element and bill 1's does not; sub-element 2002
            // was disabled just above.
            DynamicObject policy = save(obj("cal_bd_calpolicy", "id", 7L + i, "calbycostelement", i == 0));
            bills[i] = obj("cal_initbill", "costaccount", save(obj("cal_bd_costaccount", "id", 100L + i, "calpolicy", policy)));
            DynamicObject entry = row(bills[i], "entryentity");
            row(entry, "subentryentity", "costsubelement", sub(2001));
            row(entry, "subentryentity", "costsubelement", sub(2002));
        }
        // Only the by-element bill loses the disabled 2002.
        DiffSubelementsHelper.removeDisableSubEntry4CostAdjOrInitBill(bills);
        assertEquals(Set.of(2001L), subIds(bills[0].getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity")));
        assertEquals(2, bills[1].getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").size());
    }

    @Test
    void withCompressionOffNothingIsCompletedInsertedDeletedOrBuilt() {
        catalogue(2002);
        costRecord();
        detail(901, 11, 1, 2001);
        detail(902, 11, 2, 2003);
        // With the parameter on, these calls would add, insert or delete rows; here the details
        // stay "1:2001,2:2003" and no adjust details appear.
        DiffSubelementsHelper.completeCostRecordSubentry(rows(new Object[] {11L, 2002L}), 0, 1);
        DiffSubelementsHelper.completeAllSubEle("cal_costrecord", new Long[] {1L}, null);
        DiffSubelementsHelper.deleteZeroSubEle4CostRec("cal_costrecord", new Long[] {1L}, null);
        DiffSubelementsHelper.insertCostElements4CostAdjust(rows(new Object[] {BigDecimal.ONE, 31L, 2002L, 3002L}), Map.of(31L, 500L), Map.of(31L, 1L));
        assertEquals("1:2001,2:2003", details(11));
        assertTrue(QueryServiceHelper.query("cal_costadjust_detail", "id", null).isEmpty());
        // Even with null amount columns the builder returns an empty map while compression is off.
        assertTrue(DiffSubelementsHelper.buildEntryIdSubEleIdsMap(rows(new Object[] {10L, 6L}), 0, 1, null).isEmpty());
    }

    @Test
    void formHooksFillAddedSubRowsFilterTheF7AndBringTheElement() {
        catalogue(2001, 2002, 2003);
        DynamicObject mat = save(obj("bd_material", "id", 500L));
        DynamicObject unit = save(obj("bd_measureunits", "id", 600L));
        DynamicObject bill = obj("cal_initbill");
        DynamicObject entry = row(bill, "entryentity", "material", mat, "baseunit", unit, "baseqty", new BigDecimal(3));
        row(entry, "subentryentity", "costsubelement", sub(2001));
        row(entry, "subentryentity", "costsubelement", sub(2002));
        DynamicObject added = row(entry, "subentryentity");
        // Wraps the bill so the form hooks can read and write its rows by index.
        FormModel model = new FormModel(bill);
        // RowDataEntity(2) points at the blank third sub row, which receives the entry's material,
        // unit and quantity.
        DiffSubelementsHelper.afterAddSubRow(model, new AfterAddRowEventArgs(new RowDataEntity[] {new RowDataEntity(2)}));
        assertEquals("500 600 3", added.getLong("sub_material_id") + " " + added.getLong("sub_baseunit_id") + " "
                + added.getBigDecimal("sub_baseqty").intValue());

        ListShowParameter f7 = new ListShowParameter();
        // The F7 list filter, run as a query on cad_subelement, must match exactly 2001 and 2003.
        DiffSubelementsHelper.beforeSubelementF7Select(model, f7);
        assertEquals(Set.of(2001L, 2003L), ids(QueryServiceHelper.query("cad_subelement", "id", f7.getListFilterParameter().getFilter().toArray())));

        added.set("costsubelement", sub(2003));
        // ChangeData(2) names the changed row; its element is filled from the catalogue, 2003
        // giving 3003.
        DiffSubelementsHelper.subelementPropertyChanged(model, new PropertyChangedArgs(new ChangeData[] {new ChangeData(2)}));
        assertEquals(3003L, added.getLong("costelement_id"));

        DynamicObject adj = obj("cal_costadjustbill", "currency", save(obj("bd_currency", "id", 1L)));
        DynamicObject adjEntry = row(adj, "entryentity", "material", mat);
        DynamicObject adjAdded = row(adjEntry, "subentryentity");
        // On an adjust bill the added row takes the entry's material and the header's currency.
        DiffSubelementsHelper.afterAddSubRow(new FormModel(adj), new AfterAddRowEventArgs(new RowDataEntity[] {new RowDataEntity(0)}));
        assertEquals("500 1", adjAdded.getLong("sub_material_id") + " " + adjAdded.getLong("sub_currency_id"));
    }
}
