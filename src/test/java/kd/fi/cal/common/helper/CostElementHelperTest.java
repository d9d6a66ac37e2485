package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.ParamsHelperTest.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/** Jobs that read cost records, details and diff params through the ORM and write costs by SQL. */
class CostElementHelperTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Goes through toString so that d(4) and d("7.5") both give exact decimals built from text.
     */
    static BigDecimal d(Object v) {
        return new BigDecimal(v.toString());
    }

    /** A new (unsaved) object with the given values. */
    static DynamicObject obj(String entity, Object... kv) {
        // Creates the object through the ORM helper so its collections exist. It stays unsaved
        // until save is called.
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        return set(o, kv);
    }

    static DynamicObject set(DynamicObject o, Object... kv) {
        // kv alternates key, value, key, value. An odd length throws
        // ArrayIndexOutOfBoundsException when kv[i + 1] is read past the end.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** Adds a row with the given values to a collection of the owner. */
    static DynamicObject row(DynamicObject owner, String coll, Object... kv) {
        // addNew appends the row and returns it, so calls can nest, as in row(row(bill, ...),
        // "subentryentity", ...) for sub-entry rows.
        return set(owner.getDynamicObjectCollection(coll).addNew(), kv);
    }

    static void save(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    /**
     * Only the entry id is bound. The table and column are pasted into the SQL text, so they must
     * be literal names from the tests. Returns null when no row has that fentryid.
     */
    static Object cell(String table, String column, long entryId) {
        return DB.query(new DBRoute("cal"), "select " + column + " from " + table + " where fentryid = ?", new Object[]{entryId},
                rs -> rs.next() ? rs.getObject(1) : null);
    }

    /** Checks amounts of one row by entry id: column, expected, column, expected... */
    static void amounts(String table, long entryId, String... colValues) {
        for (int i = 0; i < colValues.length; i += 2) {
            // Uses compareTo rather than equals, so 20 and 20.00 match. The column name is passed
            // as the assertion message to show which column differed.
            assertEquals(0, d(colValues[i + 1]).compareTo((BigDecimal) cell(table, colValues[i], entryId)), colValues[i]);
        }
    }

    /** A cost record: bill billId with entry entryId holding the given values. */
    static DynamicObject costRecord(long billId, long entryId, Object... kv) {
        // Builds a bill with exactly one entry, sets the values on that entry (not on the bill)
        // and saves it, so SQL jobs find the row under entryId.
        DynamicObject bill = obj("cal_costrecord", "id", billId);
        row(bill, "entry", "id", entryId);
        set(bill.getDynamicObjectCollection("entry").get(0), kv);
        save(bill);
        return bill;
    }

    static DynamicObject detail(long entryId, Object sub, Object... costs) {
        // A detail row is a separate entity linked only by entryid. sub may be a bare id or a
        // sub-element object (see the s001 call below).
        DynamicObject o = obj("cal_costrecord_detail", "entryid", entryId, "costsubelement", sub);
        save(set(o, costs));
        return o;
    }

    static DynamicObject account(long id, boolean byElement) {
        // The policy id is offset by 1000 so it never collides with the account id.
        // calbycostelement decides whether jobs work per element type. Cost type 7 matches the
        // "7|..." keys used in CostElementPairsTest.
        DynamicObject policy = rec("cal_bd_calpolicy", "id", id + 1000, "calbycostelement", byElement);
        return rec("cal_bd_costaccount", "id", id, "calpolicy", policy, "enable", true, "enablestandardcost", false, "costtype", 7L);
    }

    @Test
    void materialCostIsTheRemainderOfActualCost() {
        // Entry 11: material = 100 - fee 10 - process 5 - manufacture 0 - resource 5 = 80, and
        // unit = 80 / 4 = 20. The stored 100 and 25 are overwritten.
        costRecord(1L, 11L, "baseqty", d(4), "actualcost", d(100), "unitactualcost", d(25), "fee", d(10), "processcost", d(5),
                "manufacturecost", d(0), "resource", d(5), "materialcost", d(100), "unitmaterialcost", d(25));
        costRecord(2L, 21L, "baseqty", d(0), "actualcost", d(30), "unitactualcost", d(3), "fee", d(0), "processcost", d(0),
                "manufacturecost", d(0), "resource", d(0), "materialcost", d(1), "unitmaterialcost", d(1));

        CostElementHelper.calCostRecordMaterialCost(new Long[]{11L});
        // This overload also receives bill ids. Set.of(2L) is the id of the bill that owns entry
        // 21.
        CostElementHelper.calCostRecordMaterialCost(new Long[]{21L}, Set.of(2L));

        amounts("t_cal_calcostrecordentry", 11L, "fmaterialcost", "80", "funitmaterialcost", "20");
        // nothing else takes a part, so the unit actual cost is taken over and baseqty 0 is never divided by
        amounts("t_cal_calcostrecordentry", 21L, "fmaterialcost", "30", "funitmaterialcost", "3");
    }

    @Test
    void processCostIsTheRemainderAfterTheStoredMaterialCost() {
        // Entry 11: process = 100 - fee 10 - material 70 - manufacture 0 - resource 5 = 15. The
        // total changed from 0, so the unit is recomputed as 15 / 4 = 3.75 in place of 9.
        costRecord(1L, 11L, "baseqty", d(4), "actualcost", d(100), "unitactualcost", d(25), "fee", d(10), "materialcost", d(70),
                "manufacturecost", d(0), "resource", d(5), "processcost", d(0), "unitprocesscost", d(9));
        costRecord(2L, 12L, "baseqty", d(4), "actualcost", d(100), "fee", d(10), "materialcost", d(70),
                "manufacturecost", d(0), "resource", d(5), "processcost", d(15), "unitprocesscost", d(9));

        CostElementHelper.calCostRecordProcessCost(new Long[]{11L, 12L});

        amounts("t_cal_calcostrecordentry", 11L, "fprocesscost", "15", "funitprocesscost", "3.75");
        // an unchanged process total keeps its unit cost
        amounts("t_cal_calcostrecordentry", 12L, "fprocesscost", "15", "funitprocesscost", "9");
    }

    @Test
    void totalsFromDetailsThenMaterialCostInARow() {
        // Entry 11 starts with no cost totals. Its details supply them: actual 40 + 20 = 60, unit
        // 10 + 5 = 15, standard 30 + 10 = 40, unit standard 7.5 + 2.5 = 10.
        costRecord(1L, 11L, "baseqty", d(4), "fee", d(10));
        detail(11L, 1001L, "standardcost", d(30), "actualcost", d(40), "unitstandardcost", d("7.5"), "unitactualcost", d(10));
        detail(11L, 1002L, "standardcost", d(10), "actualcost", d(20), "unitstandardcost", d("2.5"), "unitactualcost", d(5));

        CostElementHelper.calCostRecordCost(new Long[]{11L}, Set.of(1L));
        amounts("t_cal_calcostrecordentry", 11L, "factualcost", "60", "funitactualcost", "15", "fstandardcost", "40", "funitstandardcost", "10");

        // the next job reads the totals the SQL wrote
        CostElementHelper.calCostRecordMaterialCost(new Long[]{11L});
        // Material = actual 60 - fee 10 = 50. The unset process, manufacture and resource count as
        // zero. Unit = 50 / 4 = 12.5.
        amounts("t_cal_calcostrecordentry", 11L, "fmaterialcost", "50", "funitmaterialcost", "12.5");

        // A third detail adds 4 and 1, so the overload without bill ids must give 64 and 16. This
        // shows that rerunning the job re-sums all details rather than keeping the earlier totals.
        detail(11L, 1003L, "standardcost", d(0), "actualcost", d(4), "unitstandardcost", d(0), "unitactualcost", d(1));
        CostElementHelper.calCostRecordCost(new Long[]{11L});
        amounts("t_cal_calcostrecordentry", 11L, "factualcost", "64", "funitactualcost", "16");
    }

    @Test
    void allCostsByElementTypeOrMaterialOnlyThenUnitStandardCost() {
        DynamicObject s001 = rec("cad_subelement", "id", 1001L, "type", "001");
        DynamicObject s002 = rec("cad_subelement", "id", 1002L, "type", "002");
        costRecord(1L, 11L, "baseqty", d(4), "processcost", d(9));
        // Loads the stored bill 1 and saves it again with a by-element account, so the job
        // resolves its book from the saved record.
        save(set(BusinessDataServiceHelper.loadSingle(1L, "cal_costrecord"), "costaccount", account(100L, true)));
        DynamicObject bill2 = costRecord(2L, 21L, "baseqty", d(4), "fee", d(3));
        save(set(bill2, "costaccount", account(200L, false)));
        // Entry 11 is in a by-element book: the type 001 detail feeds material (60, unit 15) and
        // the type 002 detail feeds fee (20, unit 5). Their sum gives actual 80 and unit 20, and
        // the stored process cost of 9 is reset to 0.
        detail(11L, s001, "standardcost", d(50), "actualcost", d(60), "unitstandardcost", d("12.5"), "unitactualcost", d(15));
        detail(11L, s002, "standardcost", d(0), "actualcost", d(20), "unitstandardcost", d(0), "unitactualcost", d(5));
        // Entry 21's book is not by element. Its only detail makes material 40 with unit 9.99,
        // while fee 3 is left as it was.
        detail(21L, s001, "standardcost", d(40), "actualcost", d(40), "unitstandardcost", d(10), "unitactualcost", d("9.99"));

        CostElementHelper.calCostRecordAllCost(new Long[]{11L}, Set.of(1L));
        CostElementHelper.calCostRecordAllCost(new Long[]{21L});

        amounts("t_cal_calcostrecordentry", 11L, "factualcost", "80", "funitactualcost", "20", "fstandardcost", "50",
                "funitstandardcost", "12.5", "fmaterialcost", "60", "funitmaterialcost", "15", "ffee", "20", "funitfee", "5",
                "fprocesscost", "0", "funitprocesscost", "0", "fmanufacturecost", "0", "fresource", "0");
        // not by element: parts other than material stay; actual = standard takes the unit standard cost
        amounts("t_cal_calcostrecordentry", 21L, "fmaterialcost", "40", "funitmaterialcost", "9.99", "ffee", "3",
                "factualcost", "40", "funitactualcost", "10");
    }

    @Test
    void detailsTheCodeCreatesRollUpByTheirSubElementType() {
        // Seeds sub-elements 2001 (type 001) and 2002 (type 002), each linked to an element.
        CostElementPairsTest.pair(2001L, 3001L, "001", true);
        CostElementPairsTest.pair(2002L, 3002L, "002", true);
        DynamicObject bill = obj("cal_costrecord", "id", 1L, "costaccount", account(100L, true), "calorg", rec("bos_org", "id", 9L));
        row(bill, "entry", "id", 11L, "material_id", 500L, "baseqty", d(4));
        save(bill);
        // Creates detail rows for the entry from the element catalogue. The SQL updates below then
        // give those generated rows their amounts.
        CostElementHelper.insertCostElements(new DynamicObject[]{bill});
        DBRoute cal = new DBRoute("cal");
        DB.execute(cal, "update t_cal_costrecord_detail set factualcost = ?, funitactualcost = ? where fcostsubelementid = ?", new Object[]{d(60), d(15), 2001L});
        DB.execute(cal, "update t_cal_costrecord_detail set factualcost = ?, funitactualcost = ? where fcostsubelementid = ?", new Object[]{d(20), d(5), 2002L});

        // The rollup must read each generated row's sub-element type. The 001 row gives material
        // 60 / 15 and the 002 row gives fee 20 / 5. No standard cost was set, so standard stays 0.
        CostElementHelper.calCostRecordAllCost(new Long[]{11L});

        amounts("t_cal_calcostrecordentry", 11L, "factualcost", "80", "funitactualcost", "20", "fstandardcost", "0",
                "fmaterialcost", "60", "funitmaterialcost", "15", "ffee", "20", "funitfee", "5");
    }

    @Test
    void allCostsOnObjectsDeriveMaterialAsTheRemainder() {
        // Works on unsaved objects only. The account map says which book is by element, and the
        // type map replaces a catalogue lookup, so no database row is read or written.
        DynamicObject plain = obj("cal_costrecord", "costaccount_id", 100L);
        DynamicObject e1 = row(plain, "entry", "baseqty", d(4), "fee", d(10));
        row(e1, "subentrycostelement", "costsubelement_id", 1001L, "sub_actualcost", d(100), "sub_unitactualcost", d(25),
                "sub_standardcost", d(100), "sub_unitstandardcost", d(25));
        DynamicObject e0 = row(plain, "entry", "baseqty", d(0));
        row(e0, "subentrycostelement", "costsubelement_id", 1001L, "sub_actualcost", d(5), "sub_unitactualcost", d(5));
        DynamicObject byEle = obj("cal_costrecord", "costaccount_id", 200L);
        DynamicObject e2 = row(byEle, "entry", "baseqty", d(2), "fee", d(99));
        row(e2, "subentrycostelement", "costsubelement_id", 1001L, "sub_actualcost", d(6), "sub_unitactualcost", d(3),
                "sub_standardcost", d(0), "sub_unitstandardcost", d(0));
        row(e2, "subentrycostelement", "costsubelement_id", 1002L, "sub_actualcost", d(2), "sub_unitactualcost", d(1),
                "sub_standardcost", d(0), "sub_unitstandardcost", d(0));

        CostElementHelper.calCostRecordAllCost(new DynamicObject[]{plain, byEle}, Map.of(100L, false, 200L, true),
                Map.of(1001L, "001", 1002L, "002"));

        // e1, not by element: material = sub actual 100 - fee 10 = 90, and unit = 90 / 4 = 22.5.
        // Actual and unit actual come from the single sub row.
        assertEquals(0, d(90).compareTo(e1.getBigDecimal("materialcost")));
        assertEquals(0, d("22.5").compareTo(e1.getBigDecimal("unitmaterialcost")));
        assertEquals(0, d(100).compareTo(e1.getBigDecimal("actualcost")));
        assertEquals(0, d(25).compareTo(e1.getBigDecimal("unitactualcost")));
        // no quantity: the unit actual cost is reused, nothing is divided
        assertEquals(0, d(5).compareTo(e0.getBigDecimal("unitmaterialcost")));
        // e2, by element: the fee of 99 is replaced by the type 002 sub row (2), and material
        // takes the type 001 row (6, unit 3). Unit actual is the sum 3 + 1 = 4.
        assertEquals(0, d(2).compareTo(e2.getBigDecimal("fee")));
        assertEquals(0, d(6).compareTo(e2.getBigDecimal("materialcost")));
        assertEquals(0, d(3).compareTo(e2.getBigDecimal("unitmaterialcost")));
        // a zero unit standard cost is not copied over the unit actual cost
        assertEquals(0, d(4).compareTo(e2.getBigDecimal("unitactualcost")));
    }

    @Test
    void adjustAmountIsTheSumOfTheEntryDetails() {
        DynamicObject bill = obj("cal_costadjustbill", "id", 3L);
        // Entry 31 holds 0 but has two details (10 and -3). Entry 32 holds 5 and has no details.
        row(bill, "entryentity", "id", 31L, "adjustamt", d(0));
        row(bill, "entryentity", "id", 32L, "adjustamt", d(5));
        save(bill);
        save(obj("cal_costadjust_detail", "entryid", 31L, "adjustamt", d(10)));
        save(obj("cal_costadjust_detail", "entryid", 31L, "adjustamt", d(-3)));

        CostElementHelper.calCostAdjustCost(new Long[]{31L, 32L});

        // 10 + (-3) = 7 replaces the stored 0. Entry 32 has no detail rows, so its 5 is left
        // untouched rather than zeroed.
        amounts("t_cal_costadjustbillentry", 31L, "fadjustamt", "7");
        amounts("t_cal_costadjustbillentry", 32L, "fadjustamt", "5");
    }

    @Test
    void priceSourceIsTaggedPerTypeAndAGiftKeepsItsSource() {
        // Entry 11 starts with no price source. Entry 12 starts with source "B" and ispresent set.
        costRecord(1L, 11L, "costpricesource", "", "ispresent", false, "designatedcost", false);
        costRecord(2L, 12L, "costpricesource", "B", "ispresent", true, "designatedcost", false);
        detail(11L, 1001L, "standardcost", d(30), "actualcost", d(40), "unitstandardcost", d("7.5"), "unitactualcost", d(10));
        detail(12L, 1001L, "standardcost", d(1), "actualcost", d(2), "unitstandardcost", d(1), "unitactualcost", d(2));
        String payable = CostPriceSourceTypeEnum.PAY_ABLE_SPECIFICATION.getValue();
        String share = CostPriceSourceTypeEnum.FEE_SHARE_SPECIFICATION.getValue();

        // PurWriteOff sums the details like the cost job (40, unit 10, standard 30). It tags entry
        // 11 with the payable source and marks it designated ("1"). Entry 12 has ispresent set, so
        // it keeps "B" and "0".
        CostElementHelper.calCostpricesourceRecordCost(new Long[]{11L, 12L}, "PurWriteOff");
        amounts("t_cal_calcostrecordentry", 11L, "factualcost", "40", "funitactualcost", "10", "fstandardcost", "30");
        assertEquals(payable, cell("t_cal_calcostrecordentry", "fcostpricesource", 11L));
        assertEquals("1", cell("t_cal_calcostrecordentry", "fdesignatedcost", 11L));
        assertEquals("B", cell("t_cal_calcostrecordentry", "fcostpricesource", 12L));
        assertEquals("0", cell("t_cal_calcostrecordentry", "fdesignatedcost", 12L));

        CostElementHelper.calCostpricesourceRecordCost(new Long[]{11L}, "ExpenseItemFeeShare");
        // Running the share tag twice appends it only once, giving "payable,share" with no
        // duplicate.
        CostElementHelper.calCostpricesourceRecordCost(new Long[]{11L}, "ExpenseItemFeeShare");
        assertEquals(payable + "," + share, cell("t_cal_calcostrecordentry", "fcostpricesource", 11L));
        // FeeBackShare removes the share tag again and leaves the payable tag in place.
        CostElementHelper.calCostpricesourceRecordCost(new Long[]{11L}, "FeeBackShare");
        assertEquals(payable, cell("t_cal_calcostrecordentry", "fcostpricesource", 11L));
        // UnCostEstimate clears entry 12's source entirely and leaves it not designated.
        CostElementHelper.calCostpricesourceRecordCost(new Long[]{12L}, "UnCostEstimate");
        assertEquals("", cell("t_cal_calcostrecordentry", "fcostpricesource", 12L));
        assertEquals("0", cell("t_cal_calcostrecordentry", "fdesignatedcost", 12L));
    }

    @Test
    void diffEntriesSumTheDiffsOfParamsWithElements() {
        DynamicObject bill = obj("cal_stdcostdiffbill", "id", 5L);
        row(bill, "entryentity", "id", 51L);
        row(bill, "entryentity", "id", 52L);
        save(bill);
        // p1 carries diffs g = 10 and h = 5. p2 carries 0 as its second argument, an amount of 4
        // and diff g = 7.
        CostAdjustDetailParams p1 = new CostAdjustDetailParams(51L, 3001L, 2001L, d(0));
        p1.setDdiff_g(d(10));
        p1.setDdiff_h(d(5));
        CostAdjustDetailParams p2 = new CostAdjustDetailParams(51L, 0L, 2002L, d(4));
        p2.setDdiff_g(d(7));
        Set<CostAdjustDetailParams> params = new LinkedHashSet<>();
        params.add(p1);
        params.add(p2);

        CostElementHelper.insertDiffbillCostElements(new DynamicObject[]{bill}, Map.of(51L, params));

        // Totals come from p1 alone: adjust = 10 + 5 = 15 and fdiff_g = 10, not 17, so p2 adds
        // nothing. Entry 52 has no parameters and ends at 0.
        amounts("t_cal_stdcostdiffentry", 51L, "fadjustamt", "15", "fdiff_g", "10", "fdiff_h", "5", "fdiff_y", "0");
        amounts("t_cal_stdcostdiffentry", 52L, "fadjustamt", "0");
        // The sub-entry rows are stored as a JSON array in fsubentryentity. p2 still gets a row
        // there: seq 2, with its own amount of 4.
        JSONArray rows = JSON.parseArray((String) cell("t_cal_stdcostdiffentry", "fsubentryentity", 51L));
        assertEquals(2, rows.size());
        assertEquals(2001L, rows.getJSONObject(0).getLongValue("costsubelement"));
        assertEquals(2, rows.getJSONObject(1).getIntValue("seq"));
        assertEquals(0, d(4).compareTo(rows.getJSONObject(1).getBigDecimal("sub_adjustamt")));

        // a bill whose entry already holds sub-entry rows gets the written rows in their place
        DynamicObject held = obj("cal_stdcostdiffbill", "id", 6L);
        // Entry 61 starts with one unrelated sub-entry row (2009). Entry 62 starts with an amount,
        // a diff and a row, but gets no parameters.
        row(row(held, "entryentity", "id", 61L), "subentryentity", "seq", 1, "costsubelement", 2009L, "sub_adjustamt", d(1));
        row(row(held, "entryentity", "id", 62L, "adjustamt", d(4), "diff_q", d(4)), "subentryentity", "seq", 1, "costsubelement", 2008L, "sub_adjustamt", d(4));
        save(held);
        CostElementHelper.insertDiffbillCostElements(new DynamicObject[]{held}, Map.of(61L, Set.of(p1)));
        amounts("t_cal_stdcostdiffentry", 61L, "fadjustamt", "15");
        // Loading through the ORM must see what the SQL wrote: bill 5's first entry has adjust 15
        // and two sub-entry rows, the second for 2002.
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(5L, "cal_stdcostdiffbill").getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, d(15).compareTo(loaded.getBigDecimal("adjustamt")));
        assertEquals(2, loaded.getDynamicObjectCollection("subentryentity").size());
        assertEquals(2002L, loaded.getDynamicObjectCollection("subentryentity").get(1).getLong("costsubelement"));
        // Entry 61's old 2009 row is gone. Only p1's row (2001, diff g 10) remains.
        loaded = BusinessDataServiceHelper.loadSingle(6L, "cal_stdcostdiffbill").getDynamicObjectCollection("entryentity").get(0);
        assertEquals(1, loaded.getDynamicObjectCollection("subentryentity").size());
        assertEquals(2001L, loaded.getDynamicObjectCollection("subentryentity").get(0).getLong("costsubelement"));
        assertEquals(0, d(10).compareTo(loaded.getDynamicObjectCollection("subentryentity").get(0).getBigDecimal("ddiff_g")));
        // an entry without parameters is cleared: zero amounts and no sub-entry rows
        loaded = BusinessDataServiceHelper.loadSingle(6L, "cal_stdcostdiffbill").getDynamicObjectCollection("entryentity").get(1);
        assertEquals(0, BigDecimal.ZERO.compareTo(loaded.getBigDecimal("adjustamt")));
        assertEquals(0, BigDecimal.ZERO.compareTo(loaded.getBigDecimal("diff_q")));
        assertEquals(0, loaded.getDynamicObjectCollection("subentryentity").size());
    }
}
