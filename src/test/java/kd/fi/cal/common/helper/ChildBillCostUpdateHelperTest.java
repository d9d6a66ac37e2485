/*
 * Checks ChildBillCostUpdateHelper, which rewrites the costs of child cost-record entries written
 * off with status A or B from the ancestor entry they point to. It works either on the whole
 * amount or split per cost sub-element. Each test saves cal_costrecord records through record()
 * and reads results back both by SQL on the entry and detail tables and through the ORM. The
 * constructor takes a map from "costtype|material" to sub-element ids, default ids and the
 * per-sub-element flag. Updates run twice to show a second run yields the same numbers.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.ParamsHelperTest.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.fi.cal.common.enums.CostSrcEnum;
import kd.fi.cal.common.util.CommonUtils;

class ChildBillCostUpdateHelperTest {

    /**
     * Default ids given to every helper built here; the map in the inbound test supplies a pair of
     * the same shape, {2002, 3002}.
     */
    private static final Long[] DEFAULTS = {2001L, 3001L};

    private DynamicObject acct;
    private DynamicObject cur;
    private DynamicObject mat;

    @BeforeEach
    void reset() {
        Host.reset();
        // Cost type 7 and material 500 form the "7|500" key of the sub-element map.
        acct = rec("cal_bd_costaccount", "id", 100L, "costtype", rec("cad_costtype", "id", 7L));
        // Amount precision 2 rounds amounts, for example 100 / 3 to 33.33, while unit costs keep
        // 10 places.
        cur = rec("bd_currency", "id", 1L, "amtprecision", 2);
        mat = rec("bd_material", "id", 500L);
        // The per-sub-element results put type "001" amounts into material cost and type "002"
        // amounts into fee.
        rec("cad_subelement", "id", 2001L, "type", "001", "syncflag", true);
        rec("cad_subelement", "id", 2002L, "type", "002", "syncflag", true);
    }

    /** A cost record with one entry; sub holds {sub-element id, detail id, actual, unit} rows of entry.subentrycostelement. */
    private void record(String status, long period, long endPeriod, String biz, long entryId, long ancestor,
                                 int qty, String actual, String fee, Object[]... sub) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
        o.set("writeoffstatus", status);
        // A period of 0 leaves the write-off period unset.
        o.set("writeoffperiod", period == 0 ? null : rec("bd_period", "id", period));
        o.set("writeoffendperiod", endPeriod == 0 ? null : rec("bd_period", "id", endPeriod));
        o.set("bizentityobject", rec("bos_entityobject", "id", biz, "number", biz));
        o.set("costaccount", acct);
        o.set("localcurrency", cur);
        DynamicObject e = o.getDynamicObjectCollection("entry").addNew();
        e.set("id", entryId);
        e.set("ancestorentryid", ancestor);
        e.set("material", mat);
        e.set("baseqty", new BigDecimal(qty));
        e.set("actualcost", new BigDecimal(actual));
        // Unit cost is actual / qty at 10 places, HALF_UP, for example 100 / 3 = 33.3333333333; a
        // zero quantity gives zero instead of dividing.
        e.set("unitactualcost", qty == 0 ? BigDecimal.ZERO : new BigDecimal(actual).divide(new BigDecimal(qty), 10, RoundingMode.HALF_UP));
        e.set("fee", new BigDecimal(fee));
        for (Object[] s : sub) {
            DynamicObject row = e.getDynamicObjectCollection("subentrycostelement").addNew();
            // s[0] is the sub-element id, s[1] the detail id the row points to.
            row.set("costsubelement", BusinessDataServiceHelper.loadSingle(s[0], "cad_subelement"));
            row.set("id", s[1]);
            row.set("sub_actualcost", new BigDecimal((String) s[2]));
            row.set("sub_unitactualcost", new BigDecimal((String) s[3]));
            row.set("sub_baseqty", new BigDecimal(qty));
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    private static Object[] sub(long subEle, long detailId, String actual, String unit) {
        return new Object[]{subEle, detailId, actual, unit};
    }

    /**
     * Saves a detail row tied to an entry and sub-element; the whole-amount test passes a null id.
     */
    private static void detail(Long id, long entryId, long subEle, String actual, int qty) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_detail");
        d.set("id", id);
        d.set("entryid", entryId);
        d.set("costsubelement", BusinessDataServiceHelper.loadSingle(subEle, "cad_subelement"));
        d.set("actualcost", new BigDecimal(actual));
        d.set("baseqty", new BigDecimal(qty));
        SaveServiceHelper.save(new DynamicObject[]{d});
    }

    /** The first row of a SQL query, values joined by spaces, amounts without trailing zeros. */
    private static String row(String sql, Object... params) {
        // JDBC columns are numbered from 1. Only the first row is formatted, and trailing zeros
        // are stripped so 33.3300 prints as 33.33.
        return DB.query(CommonUtils.getCalDBRouteKey(), sql, params, rs -> {
            rs.next();
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                Object v = rs.getObject(i);
                sb.append(i == 1 ? "" : " ").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            return sb.toString();
        });
    }

    private static String entry(long entryId, String cols) {
        return row("select " + cols + " from t_cal_calcostrecordentry where fentryid = ?", entryId);
    }

    private static String detailRow(long detailId) {
        return row("select factualcost, funitactualcost from t_cal_costrecord_detail where fdetailid = ?", detailId);
    }

    private static String detailCost(long entryId, long subEle) {
        return row("select factualcost from t_cal_costrecord_detail where fentryid = ? and fcostsubelementid = ?", entryId, subEle);
    }

    /** The detail's unit cost through the ORM, by entry id (one detail) or by detail id. */
    private static String unitCost(long id) {
        // Entry ids (21, 31 ...) and detail ids (9xxx) never overlap here, so the or-filter finds
        // a single detail.
        DynamicObject d = BusinessDataServiceHelper.loadSingle("cal_costrecord_detail", "unitactualcost",
                new QFilter("entryid", "=", id).or("id", "=", id).toArray());
        return d.getBigDecimal("unitactualcost").stripTrailingZeros().toPlainString();
    }

    /**
     * Column order as printed in assertions: actual, unit actual, material, unit material;
     * ELE_COLS adds fee, unit fee, process, manufacture and resource.
     */
    private static final String COLS = "factualcost,funitactualcost,fmaterialcost,funitmaterialcost";
    private static final String ELE_COLS = COLS + ",ffee,funitfee,fprocesscost,fmanufacturecost,fresource";

    @Test
    void wholeAmountPushDownGivesAThenBTheRemainderOnce() {
        // The ancestor holds 3 units at 100, so its unit cost is 33.3333333333.
        record("", 0, 0, "im_saloutbill", 11L, 11L, 3, "100", "0");
        record("A", 5, 0, "im_saloutbill", 21L, 11L, 1, "30", "0");
        record("B", 6, 0, "im_saloutbill", 31L, 11L, 2, "70", "0");
        detail(null, 21L, 2001L, "30", 1);
        detail(null, 31L, 2001L, "70", 2);
        // An empty map and a false flag select the whole-amount mode.
        ChildBillCostUpdateHelper helper = new ChildBillCostUpdateHelper(Collections.emptyMap(), DEFAULTS, false);
        for (int call = 0; call < 2; call++) {
            helper.updateChildBillCost(Set.of(11L));
            // A gets 1 × 33.3333333333 = 33.33, and B gets the remainder 100 − 33.33 = 66.67. The
            // second pass checks that A's share is not deducted twice.
            assertEquals("33.33 33.3333333333 33.33 33.3333333333", entry(21L, COLS));
            assertEquals("66.67 33.3333333333 66.67 33.3333333333", entry(31L, COLS));
            assertEquals("33.33", detailCost(21L, 2001L));
            assertEquals("66.67", detailCost(31L, 2001L));
            assertEquals("33.33", unitCost(21L));
            // The detail unit cost is its actual over its quantity: 66.67 / 2 = 33.335.
            assertEquals("33.335", unitCost(31L));
        }
    }

    @Test
    void perSubElementPushDownSplitsByTypeAndKeepsInboundBillsWhole() {
        rec("cal_setting", "id", CommonSettingHelper.ID);
        // The ancestor splits 90 into sub-element 2001 (unit 30) and 10 into 2002 (unit
        // 3.3333333333).
        record("", 0, 0, "im_saloutbill", 11L, 11L, 3, "100", "0", sub(2001L, 9111L, "90", "30"), sub(2002L, 9112L, "10", "3.3333333333"));
        record("A", 5, 0, "im_saloutbill", 21L, 11L, 1, "30", "0", sub(2001L, 9211L, "27", "27"), sub(2002L, 9212L, "3", "3"));
        record("B", 6, 0, "im_saloutbill", 31L, 11L, 2, "70", "0", sub(2001L, 9311L, "63", "31.5"), sub(2002L, 9312L, "7", "3.5"));
        // An inbound ancestor with a single sub-element, whose child holds only sub-element 2002.
        record("", 0, 0, "im_purinbill", 41L, 41L, 2, "50", "0", sub(2001L, 9411L, "50", "25"));
        record("A", 5, 0, "im_saloutbill", 51L, 41L, 1, "20", "0", sub(2002L, 9512L, "20", "20"));
        ChildBillCostUpdateHelper helper = new ChildBillCostUpdateHelper(Map.of("7|500", new Long[]{2002L, 3002L}), DEFAULTS, true);
        for (int call = 0; call < 2; call++) {
            helper.updateChildBillCost(Set.of(11L, 41L));
            // Per sub-element, A gets 1 × 30 = 30 and 1 × 3.3333333333 = 3.33, so its total is
            // 33.33.
            assertEquals("33.33 33.33 30 30 3.33 3.3333333333 0 0 0", entry(21L, ELE_COLS));
            // B gets 90 − 30 = 60 and 10 − 3.33 = 6.67; its entry unit is 66.67 / 2, but its unit
            // by type stays the ancestor's.
            assertEquals("66.67 33.335 60 30 6.67 3.3333333333 0 0 0", entry(31L, ELE_COLS));
            assertEquals("30 30", detailRow(9211L));
            // The sub-entry row on the cost record must match detail 9211, so both the detail
            // table and the record's subentrycostelement are written.
            DynamicObject subRow = BusinessDataServiceHelper.loadSingle("cal_costrecord", new QFilter("entry.id", "=", 21L).toArray())
                    .getDynamicObjectCollection("entry").get(0)
                    .getDynamicObjectCollection("subentrycostelement").get(0);
            assertEquals("30 30", subRow.getBigDecimal("sub_actualcost").stripTrailingZeros().toPlainString() + " "
                    + subRow.getBigDecimal("sub_unitactualcost").stripTrailingZeros().toPlainString());
            assertEquals("3.33 3.3333333333", detailRow(9212L));
            assertEquals("60 30", detailRow(9311L));
            assertEquals("6.67 3.3333333333", detailRow(9312L));
            // The ORM read of detail 9212 shows the ancestor's unit cost, not 3.33 / 1.
            assertEquals("3.3333333333", unitCost(9212L));
            // the inbound ancestor's child takes the whole amount; its difference goes to the mapped sub-element
            assertEquals("25 25 25 25", entry(51L, COLS));
            assertEquals("25 25", detailRow(9512L));
        }
    }

    @Test
    void wholeAmountRulesLastAPeriodsFeesAndSkippedEntries() {
        // A write-off end period of 9 on the ancestor enables the last-A rule below.
        record("", 0, 9, "im_saloutbill", 11L, 11L, 3, "100", "0");
        record("A", 5, 0, "im_saloutbill", 21L, 11L, 1, "30", "0");
        // A fee of 1 on an A entry.
        record("A", 7, 0, "im_saloutbill", 22L, 11L, 1, "30", "1");
        record("A", 7, 0, "im_saloutbill", 23L, 11L, 1, "30", "0");
        record("B", 6, 0, "im_saloutbill", 31L, 11L, 2, "70", "0");
        // A B entry with zero quantity and a fee of 1.
        record("B", 6, 0, "im_saloutbill", 32L, 11L, 0, "0", "1");
        record("C", 5, 0, "im_saloutbill", 41L, 11L, 1, "10", "0");
        record("A", 5, 0, "im_saloutbill", 51L, 99L, 1, "10", "0");
        // EXPBILL's value is written to fcostsrc, which the assertion reads back as A.
        new ChildBillCostUpdateHelper(Collections.emptyMap(), DEFAULTS, false).updateChildBillCost(Set.of(11L, 99L), CostSrcEnum.EXPBILL.getValue());
        assertEquals("33.33 33.3333333333 33.33 33.3333333333 A", entry(21L, COLS + ",fcostsrc"));
        // a fee keeps its amount: material is the rest, its unit divided by the quantity
        assertEquals("33.33 33.3333333333 32.33 32.33", entry(22L, COLS));
        // with a write-off end period the last A takes what the earlier ones left
        assertEquals("33.34 33.3333333333 33.34 33.3333333333", entry(23L, COLS));
        // B deducts only the A entries written off in its period or before
        assertEquals("66.67", entry(31L, "factualcost"));
        // with no quantity the unit material cost stays
        assertEquals("66.67 33.3333333333 65.67 0", entry(32L, COLS));
        // another status, and a child whose ancestor has no record, stay as they were
        assertEquals("10", entry(41L, "factualcost"));
        assertEquals("10", entry(51L, "factualcost"));
    }

    /**
     * Same end-period setup as the whole-amount rules test, but with amounts split per
     * sub-element.
     */
    @Test
    void perSubElementRulesLastAPeriodsAndEntriesWithoutSubElements() {
        rec("cal_setting", "id", CommonSettingHelper.ID);
        record("", 0, 9, "im_saloutbill", 11L, 11L, 3, "100", "0", sub(2001L, 9111L, "90", "30"), sub(2002L, 9112L, "10", "3.3333333333"));
        record("A", 5, 0, "im_saloutbill", 21L, 11L, 1, "0", "0", sub(2001L, 9211L, "0", "0"), sub(2002L, 9212L, "0", "0"));
        record("A", 5, 0, "im_saloutbill", 22L, 11L, 1, "0", "0", sub(2001L, 9221L, "0", "0"), sub(2002L, 9222L, "0", "0"));
        record("A", 7, 0, "im_saloutbill", 23L, 11L, 1, "0", "0", sub(2001L, 9231L, "0", "0"), sub(2002L, 9232L, "0", "0"));
        record("B", 6, 0, "im_saloutbill", 31L, 11L, 1, "0", "0", sub(2001L, 9311L, "0", "0"), sub(2002L, 9312L, "0", "0"));
        record("B", 6, 0, "im_saloutbill", 32L, 11L, 0, "0", "0", sub(2001L, 9321L, "0", "0"), sub(2002L, 9322L, "0", "0"));
        // Entry 61 has no sub-element rows. It keeps its 5, and it is not deducted from B either:
        // only entries 21 and 22 make up the 60.
        record("A", 5, 0, "im_saloutbill", 61L, 11L, 1, "5", "0");
        new ChildBillCostUpdateHelper(Collections.emptyMap(), DEFAULTS, true).updateChildBillCost(Set.of(11L));
        assertEquals("33.33 33.33 30 30 3.33 3.3333333333 0 0 0", entry(22L, ELE_COLS));
        // the last A of the ancestor takes each sub-element's remainder
        assertEquals("33.34 33.34 30 30 3.34 3.3333333333 0 0 0", entry(23L, ELE_COLS));
        assertEquals("3.34 3.3333333333", detailRow(9232L));
        // B deducts the A amounts of its period or before: 90 - 60 and 10 - 6.66
        assertEquals("33.34 30 3.34", entry(31L, "factualcost,fmaterialcost,ffee"));
        assertEquals("3.34 3.3333333333", detailRow(9312L));
        // with no quantity the unit cost is the sum of the unit costs by type
        assertEquals("33.34 33.3333333333", entry(32L, "factualcost,funitactualcost"));
        assertEquals("5", entry(61L, "factualcost"));
    }
}
