/*
 * Exercises InitCalBillHelper, which fills the sub-element rows of init bill entries, updates the
 * balance and purchase-difference tables on audit and unaudit, and finds the standard costs for
 * entries. newBill and entry build the fixtures: currency precision 2, org 100, material 22, unit
 * 30. pairs builds {sub, element} arrays, costs builds MaterialCostInfo triples and imp builds
 * import values; rows and head print the results for exact comparison. Some tests go through a
 * FormModel, which needs the current entry row set first, and others work on the objects directly.
 * seedElements decides which sub-elements are enabled and sets org 100's default for material 22.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.ParamsHelperTest.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormModel;
import kd.bos.standin.Host;
import kd.fi.cal.common.model.InitCalSubEntryInfo;
import kd.fi.cal.common.model.MaterialCostInfo;

class InitCalBillHelperTest {

    /**
     * Ids written on the single sub row an entry gets when it is not split by element.
     */
    static final long DEF_SUB = 773175233367685120L, DEF_ELE = 773126985240072192L;
    /**
     * Database route for the raw SQL that seeds and reads the balance tables.
     */
    static final DBRoute CAL = new DBRoute("cal");

    @BeforeEach
    void reset() {
        Host.reset();
    }

    static BigDecimal d(String v) {
        return new BigDecimal(v);
    }

    static Date date(String v) throws Exception {
        // Date-only strings get " 00:00" appended so one pattern parses both forms.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(v.length() == 10 ? v + " 00:00" : v);
    }

    /** A new cal_initbill (currency precision 2, calorg 100). */
    static DynamicObject newBill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_initbill");
        bill.set("localcurrency", rec("bd_currency", "id", 1L, "amtprecision", 2));
        bill.set("calorg", rec("bos_org", "id", 100L));
        return bill;
    }

    static DynamicObject entry(DynamicObject bill, long id, String qty) {
        DynamicObject e = bill.getDynamicObjectCollection("entryentity").addNew();
        e.set("id", id);
        // seq is read after addNew, so it is the entry's 1-based position; the import keys below
        // use it.
        e.set("seq", bill.getDynamicObjectCollection("entryentity").size());
        e.set("material", 22L);
        e.set("baseunit", 30L);
        e.set("baseqty", d(qty));
        return e;
    }

    static List<Long[]> pairs(long... subEle) {
        // Values pair up as sub-element then element, so pairs(901, 801) gives {901, 801}, which
        // rows later prints as 801/901.
        List<Long[]> list = new ArrayList<>();
        for (int i = 0; i < subEle.length; i += 2) {
            list.add(new Long[]{subEle[i], subEle[i + 1]});
        }
        return list;
    }

    /** element, sub-element, standard cost triples. */
    static List<MaterialCostInfo> costs(Object... v) {
        List<MaterialCostInfo> list = new ArrayList<>();
        for (int i = 0; i < v.length; i += 3) {
            list.add(new MaterialCostInfo((Long) v[i], (Long) v[i + 1], d((String) v[i + 2])));
        }
        return list;
    }

    static InitCalSubEntryInfo imp(String price, String amount, String costdiff) {
        InitCalSubEntryInfo info = new InitCalSubEntryInfo();
        info.setPrice(d(price));
        info.setAmount(d(amount));
        info.setCostdiff(d(costdiff));
        return info;
    }

    /** Sub rows as "seq:element/subelement price amount costdiff", joined by '|'. */
    static String rows(DynamicObject e) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject s : e.getDynamicObjectCollection("subentryentity")) {
            sb.append(sb.length() == 0 ? "" : "|").append(s.getInt("seq")).append(':').append(s.getLong("costelement"))
                .append('/').append(s.getLong("costsubelement")).append(' ').append(s.getBigDecimal("sub_price"))
                .append(' ').append(s.getBigDecimal("sub_amount")).append(' ').append(s.getBigDecimal("sub_costdiff"));
        }
        return sb.toString();
    }

    static String head(DynamicObject e) {
        return e.getBigDecimal("price") + " " + e.getBigDecimal("amount") + " " + e.getBigDecimal("costdiff");
    }

    /** Sub-elements 901 (enabled) and 902 (disabled) with elements 801/802; org 100 takes 905/805 for material 22. */
    static void seedElements(boolean enable905) {
        rec("cad_subelement", "id", 901L, "syncflag", true, "enable", true);
        rec("cad_subelement", "id", 902L, "syncflag", true, "enable", false);
        rec("cad_subelement", "id", 905L, "syncflag", true, "enable", enable905);
        rec("cad_elementdetail", "element", 801L, "subelement", 901L);
        rec("cad_elementdetail", "element", 802L, "subelement", 902L);
        rec("cad_elementdetail", "element", 805L, "subelement", 905L);
        // Links org 100 and material 22 to sub-element 905, whose element is 805.
        rec("cad_subelement_material", "org", 100L, "material", 22L, "subelement", 905L);
    }

    @Test
    void entryDimStringJoinsHeaderAndEntryValues() {
        DynamicObject bill = newBill();
        bill.set("costaccount", rec("cal_bd_costaccount", "id", 11L));
        DynamicObject e = entry(bill, 1, "1");
        DynamicObject noMat = bill.getDynamicObjectCollection("entryentity").addNew();
        noMat.set("lot", "L1");
        Set<String> dims = new LinkedHashSet<>(Arrays.asList("costaccount", "material", "lot"));
        // Each dimension value is followed by '|': account 11, material 22 and an empty lot give
        // "11|22||", and an entry without material gives 0 in that place.
        assertEquals("11|22||", InitCalBillHelper.getEntryDimString(MetadataServiceHelper.getDataEntityType("cal_initbill"), dims, bill, e));
        assertEquals("11|0|L1|", InitCalBillHelper.getEntryDimString(MetadataServiceHelper.getDataEntityType("cal_initbill"), dims, bill, noMat));
    }

    @Test
    void isStdByAccountOrAccountType() {
        // A null account gives false even for type D; with an account, its enablestandardcost
        // decides; with the boolean false, type "D" still counts as standard and "A" does not.
        assertFalse(InitCalBillHelper.isStd(null, "D"));
        assertTrue(InitCalBillHelper.isStd(rec("cal_bd_costaccount", "enablestandardcost", true), "A"));
        assertFalse(InitCalBillHelper.isStd(rec("cal_bd_costaccount", "enablestandardcost", false), "A"));
        assertTrue(InitCalBillHelper.isStd(false, "D"));
        assertFalse(InitCalBillHelper.isStd(false, "A"));
    }

    static String table(String sql) {
        // Every column is read as a BigDecimal with trailing zeros stripped, and each row ends in
        // '|'.
        return DB.query(CAL, sql, null, rs -> {
            StringBuilder sb = new StringBuilder();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    sb.append(rs.getBigDecimal(i).stripTrailingZeros().toPlainString()).append(' ');
                }
                sb.append('|');
            }
            return sb.toString();
        });
    }

    @Test
    void balanceRowsOfAuditAndUnauditCancelOut() {
        // Seeds balance row 1 with details for 901 and 902, and purchase-difference row 1 with
        // matching details, before any update.
        DB.execute(CAL, "insert into t_cal_balance (fid) values (1)");
        DB.execute(CAL, "insert into t_cal_balance_detail (fid, fcostsubelementid) values (1, 901), (1, 902)");
        DB.execute(CAL, "insert into t_cal_purpricediff (fid) values (1)");
        DB.execute(CAL, "insert into t_cal_purdiff_detail (fbalid, fcostsubelementid) values (1, 901), (1, 902)");
        DynamicObject e = entry(newBill(), 1, "10");
        Object[] kv = {"amount", "100", "costdiff", "5", "yearinqty", "2", "yearincost", "20", "yearincostdiff", "1",
            "yearissueqty", "1", "yearissuecost", "10", "yearissuecostdiff", "0.5"};
        for (int i = 0; i < kv.length; i += 2) {
            e.set((String) kv[i], d((String) kv[i + 1]));
        }
        for (long sub : new long[]{901, 902}) {
            DynamicObject s = e.getDynamicObjectCollection("subentryentity").addNew();
            s.set("costsubelement", sub);
            // Sub rows take 60 and 40 percent of the head amounts but no quantities, so detail
            // rows show the full head quantities.
            BigDecimal share = d(sub == 901 ? "0.6" : "0.4");
            for (String f : new String[]{"amount", "costdiff", "yearincost", "yearincostdiff", "yearissuecost", "yearissuecostdiff"}) {
                s.set("sub_" + f, e.getBigDecimal(f).multiply(share));
            }
        }
        String bal = "select fperiodbeginqty, fbeginstandardcost, fperiodbeginactualcost, fperiodbegincostdiff, fyearinqty, fyearinstandradcost,"
            + " fyearinactualcost, fyearincostdiff, fyearissueqty, fyearissuestandradcost, fyearissueactualcost, fyearissuecostdiff, fperiodendqty,"
            + " fperiodendstandardcost, fperiodendactualcost, fperiodendcostdiff from ";
        String diff = "select fperiodbegincostdiff, fperiodendcostdiff from ";
        for (boolean audit : new boolean[]{true, false}) {
            List<Object[]> upd = new ArrayList<>(), det = new ArrayList<>(), stdUpd = new ArrayList<>(), stdDet = new ArrayList<>();
            // true marks a standard-cost account; the audit pass adds the values and the unaudit
            // pass subtracts the same values.
            InitCalBillHelper.handleUpdateBalList(Collections.singleton(1L), e, upd, det, true, audit);
            InitCalBillHelper.handleUpdateStdBalList(Collections.singleton(1L), e, stdUpd, stdDet, audit);
            DB.executeBatch(CAL, InitCalBillHelper.UPD_BAL_SQL, upd);
            DB.executeBatch(CAL, InitCalBillHelper.UPD_BALDETAIL_SQL, det);
            DB.executeBatch(CAL, InitCalBillHelper.UPD_STD_BAL_SQL, stdUpd);
            DB.executeBatch(CAL, InitCalBillHelper.UPD_STD_BALDETAIL_SQL, stdDet);
            if (audit) {
                // For a standard account, amount is the standard cost and actual cost is standard
                // plus difference: begin 100 + 5 = 105, year-in 20 + 1 = 21, issue 10 + 0.5 =
                // 10.5; end repeats begin.
                assertEquals("10 100 105 5 2 20 21 1 1 10 10.5 0.5 10 100 105 5 |", table(bal + "t_cal_balance"));
                // 901 takes 60 percent of the amounts (60, 63, 3) but the full quantities 10, 2
                // and 1.
                assertEquals("10 60 63 3 2 12 12.6 0.6 1 6 6.3 0.3 10 60 63 3 |", table(bal + "t_cal_balance_detail where fcostsubelementid = 901"));
                // The purchase price difference gets begin and end difference 5, split 3/2 in its
                // details.
                assertEquals("5 5 |", table(diff + "t_cal_purpricediff"));
                assertEquals("3 3 |2 2 |", table(diff + "t_cal_purdiff_detail order by fcostsubelementid"));
            }
        }
        // After the unaudit pass every column is back to zero.
        assertEquals("0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 |0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 |", table(bal + "t_cal_balance_detail"));
        assertEquals("0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 |", table(bal + "t_cal_balance"));
        assertEquals("0 0 |0 0 |0 0 |", table(diff + "t_cal_purpricediff union all " + diff + "t_cal_purdiff_detail"));

        // An actual-cost account leaves the standard and begin/end difference columns alone; no balance ids queue nothing.
        List<Object[]> upd = new ArrayList<>(), det = new ArrayList<>();
        InitCalBillHelper.handleUpdateBalList(Collections.singleton(1L), e, upd, det, false, true);
        DB.executeBatch(CAL, InitCalBillHelper.UPD_BAL_SQL, upd);
        // Amount 100 goes to the actual columns and standard stays 0, yet the year-in and issue
        // differences 1 and 0.5 are still written.
        assertEquals("10 0 100 0 2 0 20 1 1 0 10 0.5 10 0 100 0 |", table(bal + "t_cal_balance"));
        // upd still holds the row queued by the call above, so a size of 1 shows the null-id call
        // added none.
        InitCalBillHelper.handleUpdateBalList(null, e, upd, det, false, true);
        assertEquals(1, upd.size());
    }

    @Test
    void standardCostOfEntriesFromMaterialCostInfo() throws Exception {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cal_setting");
        setting.set("id", CommonSettingHelper.ID);
        // The dimension columns include mversion, so cost info is looked up per material version.
        setting.set("caldimensioncols", ",costaccount,material,mversion,");
        SaveServiceHelper.save(new DynamicObject[]{setting});
        DynamicObject acct = rec("cal_bd_costaccount", "id", 11L, "costtype", 5L);
        for (long ver : new long[]{0, 7}) {
            DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
            // Effective from 10:00 on the bill's book day until midnight of 2099-12-31.
            Object[] kv = {"costtype", 5L, "material", 22L, "matversion", ver, "auxpty", 0L, "effectdate", date("2024-06-15 10:00"),
                "expdate", date("2099-12-31"), "status", "C", "enable", "1"};
            for (int i = 0; i < kv.length; i += 2) {
                info.set((String) kv[i], kv[i + 1]);
            }
            for (Object[] row : ver == 0 ? new Object[][]{{801L, 901L, "3.00"}, {802L, 902L, "1.50"}} : new Object[][]{{801L, 901L, "4.00"}}) {
                DynamicObject r = info.getDynamicObjectCollection("entryentity").addNew();
                r.set("element", row[0]);
                r.set("subelement", row[1]);
                r.set("standardcost", d((String) row[2]));
            }
            SaveServiceHelper.save(new DynamicObject[]{info});
        }
        DynamicObject bill = newBill();
        bill.set("bookdate", date("2024-06-15"));
        bill.set("costaccount", acct);
        // fresh starts with id 0 and version 7; old keeps id 5002 and has no version.
        DynamicObject fresh = entry(bill, 0, "1");
        fresh.set("mversion", rec("bd_materialversion", "id", 7L));
        fresh.set("storageorgunit", rec("bos_org", "id", 200L));
        DynamicObject old = entry(bill, 5002, "1");

        // The zero-id entry receives a new id, checked next; the map holds one key per version,
        // hence size 2.
        Map<String, List<MaterialCostInfo>> map = InitCalBillHelper.cacheMatCostInfoMap(new DynamicObject[]{bill});
        assertTrue(fresh.getLong("id") > 0);
        // fresh uses version 7's 4.00, old uses version 0's two rows; the bookdate at midnight
        // still matches info effective from 10:00 that day.
        assertEquals("801/901 4.00", show(InitCalBillHelper.getStdCostInfFromMap(map, fresh)));
        assertEquals("801/901 3.00,802/902 1.50", show(InitCalBillHelper.getStdCostInfFromMap(map, old)));
        assertEquals(2, map.size());

        // The material's inventory information marks mversion as not to update, so the version is left out.
        DynamicObject invInfo = BusinessDataServiceHelper.newDynamicObject("bd_materialinventoryinfo");
        invInfo.set("createorg", 200L);
        invInfo.set("masterid", 22L);
        DynamicObject noUpd = invInfo.getDynamicObjectCollection("noupdateentry").addNew();
        noUpd.set("billentity", "cal_initbill");
        noUpd.set("entrykey", "entryentity");
        noUpd.set("fieldkey", "mversion");
        SaveServiceHelper.save(new DynamicObject[]{invInfo});
        // The no-update record is keyed to createorg 200, which is fresh's storage org, and
        // masterid 22, its material.
        map = InitCalBillHelper.queryCostInfo(new DynamicObject[]{bill});
        assertEquals("801/901 3.00,802/902 1.50", show(InitCalBillHelper.getStdCostInfFromMap(map, fresh)));

        // The day after the effect date finds the info; the expiry date itself finds none.
        assertEquals(1, InitCalBillHelper.queryOneMatCostInfo(5, 22, 0, 0, "id", date("2024-06-16")).size());
        assertEquals(0, InitCalBillHelper.queryOneMatCostInfo(5, 22, 0, 0, "id", date("2099-12-31")).size());
    }

    static String show(List<MaterialCostInfo> list) {
        StringBuilder sb = new StringBuilder();
        for (MaterialCostInfo c : list) {
            sb.append(sb.length() == 0 ? "" : ",").append(c.getElementId()).append('/').append(c.getSubElementId()).append(' ').append(c.getStandardCost());
        }
        return sb.toString();
    }

    @Test
    void materialAndDimensionFlags() {
        DynamicObject m22 = BusinessDataServiceHelper.newDynamicObject("bd_material");
        m22.set("id", 22L);
        m22.getDynamicObjectCollection("auxptyentry").addNew().set("isaffectprice", false);
        m22.getDynamicObjectCollection("auxptyentry").addNew().set("isaffectprice", true);
        DynamicObject m23 = BusinessDataServiceHelper.newDynamicObject("bd_material");
        m23.set("id", 23L);
        m23.getDynamicObjectCollection("auxptyentry").addNew().set("isaffectprice", false);
        SaveServiceHelper.save(new DynamicObject[]{m22, m23});
        rec("cal_bd_caldimension", "id", 7L, "caldimension", "material,mversion");
        rec("cal_bd_caldimension", "id", 8L, "caldimension", "material");

        // Material 22 has one auxiliary property that affects price; 23 has none.
        assertTrue(InitCalBillHelper.assistAffectMatPrice(22));
        assertFalse(InitCalBillHelper.assistAffectMatPrice(23));
        assertEquals(Collections.singleton(22L), InitCalBillHelper.cacheAssistAffectPriceMatIds(new HashSet<>(Arrays.asList(22L, 23L))));
        assertTrue(InitCalBillHelper.cacheAssistAffectPriceMatIds(new HashSet<>()).isEmpty());
        // Dimension 7 lists mversion and 8 does not.
        assertTrue(InitCalBillHelper.calDimSetHasMatVer(7));
        assertFalse(InitCalBillHelper.calDimSetHasMatVer(8));
        assertEquals(Collections.singleton(7L), InitCalBillHelper.cacheCalDimSetHasMatVer(new HashSet<>(Arrays.asList(7L, 8L))));
    }

    @Test
    void subEntriesThroughTheFormModel() {
        seedElements(true);
        DynamicObject bill = newBill();
        DynamicObject e0 = entry(bill, 1, "3");
        e0.set("yearinqty", BigDecimal.ONE);
        DynamicObject e1 = entry(bill, 2, "3"), e2 = entry(bill, 3, "3"), e3 = entry(bill, 4, "3");
        FormModel model = new FormModel(bill);

        // Returns the sum of standard costs; 901 gets 2.345 × 3 = 7.035, rounded to 7.04; 902 has
        // no cost and gets a zero row, and seq is left at 0.
        assertEquals(d("2.345"), InitCalBillHelper.buildSubEntry4StdCalbyEle(e0, model, costs(801L, 901L, "2.345"), pairs(901, 801, 902, 802)));
        assertEquals("0:801/901 2.345 7.04 0|0:802/902 0 0 0", rows(e0));
        DynamicObject s = e0.getDynamicObjectCollection("subentryentity").get(1);
        // The second row copies material, unit, quantity 3 and yearinqty 1 from the entry.
        assertEquals("22 30 3 1", s.getLong("sub_material") + " " + s.getLong("sub_baseunit") + " " + s.get("sub_baseqty") + " " + s.get("sub_yearinqty"));

        model.setEntryCurrentRowIndex("entryentity", 1);
        // The two standard costs sum to 2.345 + 1.5 = 3.845 on one DEF row; 3.845 × 3 = 11.535
        // rounds to 11.54.
        assertEquals(d("3.845"), InitCalBillHelper.buildSubEntry4StdNotCalbyEle(e1, model, costs(801L, 901L, "2.345", 802L, 902L, "1.5"), null));
        assertEquals("0:" + DEF_ELE + "/" + DEF_SUB + " 3.845 11.54 0", rows(e1));

        // The disabled pair 902 is skipped; 903 has no element record and is kept.
        model.setEntryCurrentRowIndex("entryentity", 2);
        InitCalBillHelper.buildSubEntry4CalbyEle(e2, model, pairs(901, 801, 902, 802, 903, 803));
        assertEquals("1:801/901 0 0 0|2:803/903 0 0 0", rows(e2));

        model.setEntryCurrentRowIndex("entryentity", 3);
        // Not standard and not by element: the single row comes from org 100's default pair
        // 805/905.
        InitCalBillHelper.buildSubEntry4NotStdNotbyEle(e3, model, null);
        assertEquals("1:805/905 0 0 0", rows(e3));
    }

    @Test
    void subEntriesOnBillObjects() {
        DynamicObject bill = newBill();
        DynamicObject acct = rec("cal_bd_costaccount", "id", 11L, "costtype", rec("cad_costtype", "id", 5L));
        Map<String, List<MaterialCostInfo>> std = new HashMap<>();
        // Standard-cost keys are entry id and material; entry 1002 shares 1001's list and entry
        // 1004 has none.
        std.put("1001|22", costs(801L, 901L, "2.00", 802L, 902L, "1.00"));
        std.put("1002|22", std.get("1001|22"));
        Map<String, InitCalSubEntryInfo> imp = new HashMap<>();
        // Import keys are the last argument 555, then the entry seq, then the sub id.
        imp.put("555|1|901", imp("0", "0", "1.00"));
        imp.put("555|1|902", imp("0", "0", "0.50"));
        imp.put("555|3|901", imp("2.5", "0", "0"));
        imp.put("555|3|902", imp("0", "7", "0"));
        DynamicObject e1 = entry(bill, 1001, "10"), e2 = entry(bill, 1002, "10"), e3 = entry(bill, 1003, "2"), e4 = entry(bill, 1004, "10");

        // By element: price comes from the standard cost, amount is price × quantity 10, and
        // difference comes from the seq 1 import; head price is 30.00 / 10 at scale 10, difference
        // 1.00 + 0.50.
        InitCalBillHelper.setSubEntry4StdEntry(std, acct, 2, e1, null, true, null, imp, pairs(901, 801, 902, 802), null, 555L);
        assertEquals("1:801/901 2.00 20.00 1.00|2:802/902 1.00 10.00 0.50", rows(e1));
        assertEquals("3.0000000000 30.00 1.50", head(e1));
        // Not by element: one DEF row priced 2.00 + 1.00 = 3.00; there is no import for seq 2, so
        // the difference is 0.
        InitCalBillHelper.setSubEntry4StdEntry(std, acct, 2, e2, null, false, null, imp, pairs(901, 801, 902, 802), null, 555L);
        assertEquals("1:" + DEF_ELE + "/" + DEF_SUB + " 3.00 30.00 0", rows(e2));
        assertEquals("3.00 30.00 0", head(e2));
        // Without cached standard cost the entry is left untouched.
        InitCalBillHelper.setSubEntry4StdEntry(std, acct, 2, e4, null, true, null, imp, pairs(901, 801), null, 555L);
        assertEquals("", rows(e4));

        // Import price gives the amount, import amount gives the price; a second run reuses the rows.
        for (int run = 0; run < 2; run++) {
            // e3 has quantity 2: import price 2.5 gives amount 5.00, import amount 7 gives price 7
            // / 2 = 3.5 at scale 10, and the head price is 12.00 / 2 = 6.
            InitCalBillHelper.setSubEntry4NotStdCalByEle(e3, pairs(901, 801, 902, 802), imp, 2, 555L);
        }
        assertEquals("1:801/901 2.5 5.00 0|2:802/902 3.5000000000 7 0", rows(e3));
        assertEquals("6.0000000000 12.00 0", head(e3));

        // With no org, the account alone leads to one zero DEF row.
        InitCalBillHelper.setSubEntry4NotStdNotEle(null, acct, e4, null);
        assertEquals("1:" + DEF_ELE + "/" + DEF_SUB + " 0 0 0", rows(e4));
        e4.set("price", d("3"));
        e4.set("costdiff", d("1"));
        e4.getDynamicObjectCollection("subentryentity").clear();
        // The row takes price 3 and difference 1 from the entry head and uses the passed amount
        // 30.
        InitCalBillHelper.setSubEntry4NotCalByEle(e4, new Long[]{DEF_SUB, DEF_ELE}, d("30"));
        assertEquals("1:" + DEF_ELE + "/" + DEF_SUB + " 3 30 1", rows(e4));
    }

    @Test
    void syncedPricingAllocatesTheDifference() {
        DynamicObject bill = newBill();
        DynamicObject e1 = entry(bill, 1, "4"), e2 = entry(bill, 2, "4"), e3 = entry(bill, 3, "4");
        for (DynamicObject e : new DynamicObject[]{e1, e2, e3}) {
            e.set("amount", d("20.00"));
        }
        // 3.00 × 4 = 12.00 and 1.50 × 4 = 6.00 make 18.00 against amount 20.00; under "A" the 2.00
        // difference is split by share, 2 × 12/18 = 1.333 → 1.33, and the last row takes the
        // remaining 0.67.
        InitCalBillHelper.setSynSubEntry4StdEntry(costs(801L, 901L, "3.00", 802L, 902L, "1.50"), 2, e1, pairs(901, 801, 902, 802), true, null, "A", 100L);
        assertEquals("1:801/901 3.00 12.00 1.33|2:802/902 1.50 6.00 0.67", rows(e1));
        assertEquals("4.5000000000 18.00 2.00 A", head(e1) + " " + e1.getString("createtype"));
        // Under "B" the whole 2.00 goes to the DEF row and 902 gets none.
        InitCalBillHelper.setSynSubEntry4StdEntry(costs(DEF_ELE, DEF_SUB, "3.00", 802L, 902L, "1.50"), 2, e2, pairs(DEF_SUB, DEF_ELE, 902, 802), true, null, "B", 100L);
        assertEquals("1:" + DEF_ELE + "/" + DEF_SUB + " 3.00 12.00 2.00|2:802/902 1.50 6.00 0", rows(e2));

        Map<String, Object> rate = new HashMap<>();
        rate.put("quoteType", false);
        rate.put("exchangeRate", d("0.5"));
        // Amount 20.00 × rate 0.5 = 10.00 goes to the DEF row with price 10 / 4 = 2.5; the 901 row
        // stays zero.
        InitCalBillHelper.setSynSubEntry4NotStdCalByEle(e3, pairs(901, 801, DEF_SUB, DEF_ELE), 2, false, rate, 100L);
        assertEquals("1:801/901 0 0 0|2:" + DEF_ELE + "/" + DEF_SUB + " 2.5000000000 10.00 0", rows(e3));
        assertEquals("2.5000000000 10.00 0", head(e3));

        // With true, 100 is divided by 7 (14.2857 → 14.29); with false, it is multiplied to
        // 700.00; a null amount gives zero.
        assertEquals(d("14.29"), InitCalBillHelper.getTargetAmount(d("7"), true, d("100"), 2));
        assertEquals(d("700.00"), InitCalBillHelper.getTargetAmount(d("7"), false, d("100"), 2));
        assertEquals(BigDecimal.ZERO, InitCalBillHelper.getTargetAmount(d("7"), false, null, 2));
        rate.remove("exchangeRate");
        rate.put("exchangeRateTargetUSD", d("0.14"));
        rate.put("exchangeRatesourceUSD", d("7.10"));
        // Without exchangeRate, the two USD rates are applied: 100 × 0.14 × 7.10 = 99.40.
        assertEquals(d("99.40"), InitCalBillHelper.getResultAmount(d("100"), 2, rate));
    }

    @Test
    void differenceGoesToTheOrgDefaultRowOrTheLastRow() {
        seedElements(true);
        DynamicObject bill = newBill();
        DynamicObject e1 = entry(bill, 1, "4"), e2 = entry(bill, 2, "0");
        e1.set("amount", d("20.00"));
        e2.set("amount", d("20.00"));
        // Org 100's default material sub-element is 905.
        InitCalBillHelper.setSynSubEntry4StdEntry(costs(801L, 901L, "3.00", 805L, 905L, "1.50"), 2, e1, pairs(901, 801, 905, 805), true, null, "B", 100L);
        // Under "B", with no DEF pair present, the org default row 905 takes the whole 2.00
        // difference.
        assertEquals("1:801/901 3.00 12.00 0|2:805/905 1.50 6.00 2.00", rows(e1));
        // With no quantity every row is zero, so the last row takes the whole difference.
        InitCalBillHelper.setSynSubEntry4StdEntry(costs(801L, 901L, "3.00", 805L, 905L, "1.50"), 2, e2, pairs(901, 801, 905, 805), true, null, "A", 100L);
        assertEquals("1:801/901 3.00 0 0|2:805/905 1.50 0 20.00", rows(e2));
    }

    @Test
    void notStdNotByElementChecksTheOrgPairItWrites() {
        seedElements(false);
        DynamicObject bill = newBill();
        DynamicObject e = entry(bill, 1, "4");
        // 905 is disabled here, so neither the object path nor the form path writes the org
        // default row.
        InitCalBillHelper.setSubEntry4NotStdNotEle(null, null, e, bill.getDynamicObject("calorg"));
        assertEquals("", rows(e));
        InitCalBillHelper.buildSubEntry4NotStdNotbyEle(e, new FormModel(bill), null);
        assertEquals("", rows(e));
    }
}
