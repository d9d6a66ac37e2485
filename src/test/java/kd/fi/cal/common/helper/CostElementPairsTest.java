package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.CostElementHelperTest.account;
import static kd.fi.cal.common.helper.CostElementHelperTest.d;
import static kd.fi.cal.common.helper.CostElementHelperTest.obj;
import static kd.fi.cal.common.helper.CostElementHelperTest.row;
import static kd.fi.cal.common.helper.CostElementHelperTest.save;
import static kd.fi.cal.common.helper.ParamsHelperTest.rec;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

/** Jobs that resolve element pairs and the sub-element catalogue, and build element rows for bills. */
class CostElementPairsTest {

    /**
     * The pair {sub-element, element} that lookups fall back to when no setting or stored default
     * applies. The ids are used exactly as the helper returns them.
     */
    static final Long[] DEF = {773175233367685120L, 773126985240072192L};

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** Sub-element sub (type, synced, enabled) with its element ele (number). */
    static DynamicObject pair(long sub, long ele, String type, boolean enable) {
        // Sub-elements seeded here are always synced. Their number is "S" plus the id, and the
        // element's number is "E" plus its id.
        DynamicObject s = rec("cad_subelement", "id", sub, "type", type, "syncflag", true, "enable", enable, "number", "S" + sub);
        // The element detail row is what links the sub-element to its element. Without it, lookups
        // fall back to the default element id.
        rec("cad_elementdetail", "element", rec("cad_element", "id", ele, "number", "E" + ele), "subelement", s);
        return s;
    }

    static List<Object[]> rows(String sql, Object... params) {
        // Collects every row as an Object[] read by column position from 1 to the column count, so
        // callers compare columns in select order.
        return DB.query(new DBRoute("cal"), sql, params, rs -> {
            List<Object[]> out = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < r.length; i++) {
                    r[i] = rs.getObject(i + 1);
                }
                out.add(r);
            }
            return out;
        });
    }

    @Test
    void elementPairOfAMaterialFromSettingsOrTheOrgService() {
        DynamicObject sub = pair(2001L, 3001L, "001", true);
        // A synced sub-element whose detail row names no element. Its lookup keeps the sub-element
        // id but takes the element from DEF.
        DynamicObject noElement = rec("cad_subelement", "id", 2002L, "type", "001", "syncflag", true);
        rec("cad_elementdetail", "subelement", noElement);
        rec("cad_subelement_material", "costtype", 7L, "material", 500L, "subelement", sub);
        rec("cad_subelement_material", "costtype", 7L, "material", 502L, "subelement", noElement);
        rec("cad_subelement_material", "org", 9L, "material", 500L, "subelement", sub);
        Long[] found = {2001L, 3001L};

        // 500 has a type 7 setting, so it gives found. 501 has none, so it gives DEF. 502 gives
        // {2002, DEF[1]}.
        Map<String, Long[]> byType = CostElementHelper.getCostElementsByMaterial(new Long[]{7L}, new Long[]{500L, 501L, 502L});
        assertArrayEquals(found, byType.get("7|500"));
        assertArrayEquals(DEF, byType.get("7|501"));
        assertArrayEquals(new Long[]{2002L, DEF[1]}, byType.get("7|502"));
        // With null cost types, keys use 0, as in "0|501".
        assertArrayEquals(DEF, CostElementHelper.getCostElementsByMaterial(null, new Long[]{501L}).get("0|501"));
        // The org 9 setting for 500 fills both the "7|500" key and the cost-type-free "0|500" key.
        Map<String, Long[]> byOrg = CostElementHelper.getCostElementsByMaterial(9L, new Long[]{7L}, new Long[]{500L, 501L});
        assertArrayEquals(found, byOrg.get("7|500"));
        assertArrayEquals(found, byOrg.get("0|500"));
        assertArrayEquals(DEF, byOrg.get("7|501"));
        assertArrayEquals(found, CostElementHelper.getOneCostEleByMaterial(7L, 500L));
        // The only cost-type setting for 500 is for type 7, so cost type 8 gets DEF.
        assertArrayEquals(DEF, CostElementHelper.getOneCostEleByMaterial(8L, 500L));
        assertArrayEquals(found, CostElementHelper.getOneCostEleByMaterial(9L, 7L, 500L));
        assertArrayEquals(DEF, CostElementHelper.getOneCostEleByMaterial(9L, 7L, 501L));
        assertEquals(2001L, CostElementHelper.getImospDefMatEleId4MatWf(9L, 500L));
        assertEquals(2001L, CostElementHelper.getImospDefMatEleId4MatWf(9L, 501L)); // the enabled synced 001 default
        assertArrayEquals(found, CostElementHelper.getImospDefMatEleId4MatWfs(9L, 500L));
        // Unlike the single-id call above, which falls back to the enabled synced 001 sub-element,
        // the pair version falls back to DEF for 501.
        assertArrayEquals(DEF, CostElementHelper.getImospDefMatEleId4MatWfs(9L, 501L));

        DynamicObject acct = account(100L, false);
        DynamicObject org = rec("bos_org", "id", 9L);
        // This cost-type/org link lets the bill's account 100 and org 9 resolve to cost type 7.
        // getMaterialCostElement needs it to build the "7|500" key.
        rec("cal_bd_costtypeorg", "costaccount", acct, "calorg", org, "costtype", rec("cal_bd_costtype", "id", 7L), "bizstatus", "1");
        DynamicObject bill = obj("cal_costrecord", "id", 1L, "calorg", org, "storageorgunit", rec("bos_org", "id", 10L), "costaccount", acct);
        row(bill, "entry", "id", 11L, "material", rec("bd_material", "id", 500L));
        save(bill);
        Map<String, Long[]> ofBills = CostElementHelper.getMaterialCostElement(new DynamicObject[]{bill});
        assertArrayEquals(found, ofBills.get("7|500"));
        assertArrayEquals(found, ofBills.get("0|500"));
        // The dataset overload takes rows with costtype, material and calorg columns.
        Map<String, Long[]> ofSet = CostElementHelper.getCostElementsByMaterial(QueryServiceHelper.queryDataSet("t", "cal_costrecord",
                "costaccount.costtype as costtype,entry.material as material,calorg", null, null));
        assertArrayEquals(found, ofSet.get("7|500"));
    }

    @Test
    void defaultElementsPreferMarkedSyncedEnabledSubElementsElseFixedIds() {
        // 2003 is marked default and its number "A" sorts first, but it is disabled, so the
        // enabled, synced and marked 2002 is chosen. 2001 is not marked.
        rec("cad_subelement", "id", 2001L, "type", "001", "enable", true, "syncflag", true, "defaultvalue", false, "number", "B");
        rec("cad_subelement", "id", 2002L, "type", "001", "enable", true, "syncflag", true, "defaultvalue", true, "number", "C");
        rec("cad_subelement", "id", 2003L, "type", "001", "enable", false, "syncflag", true, "defaultvalue", true, "number", "A");
        rec("cad_subelement", "id", 2005L, "type", "005", "enable", true, "syncflag", true, "defaultvalue", false, "number", "E");
        rec("cad_subelement", "id", 2006L, "type", "002", "enable", true, "syncflag", true, "defaultvalue", true, "number", "F");
        assertEquals(2002L, CostElementHelper.getDefMatEleId4MatWf());
        // 2005 is the only type 005 candidate and is chosen even though it is not marked default.
        // Type 002 likewise gives 2006.
        assertEquals(2005L, CostElementHelper.getDefProcessEleId4MatWf());
        assertEquals(2006L, CostElementHelper.getDefaultElement());

        // With the store emptied, every default lookup falls back to a fixed id.
        Host.reset();
        assertEquals(DEF[0], CostElementHelper.getDefMatEleId4MatWf());
        assertEquals(773176488857077760L, CostElementHelper.getDefProcessEleId4MatWf());
        assertEquals(773175492709890048L, CostElementHelper.getDefaultElement());
        assertArrayEquals(DEF, CostElementHelper.getDefaultMaterialElements());
        assertArrayEquals(new Long[]{773176488857077760L, 773173574319126528L}, CostElementHelper.getOutSourceProcessElements());
        assertEquals(DEF[0], CostElementHelper.getDefaultMatSubElementId());
        assertEquals(DEF[0], CostElementHelper.getDefalutMaterialId());
    }

    @Test
    void subElementCatalogueKeepsSyncedOnesWithoutDuplicates() {
        pair(2002L, 3002L, "002", false);
        DynamicObject s1 = pair(2001L, 3001L, "001", true);
        // A second detail row links 3001 to s1. The catalogue must still list that pair once.
        rec("cad_elementdetail", "element", BusinessDataServiceHelper.loadSingle(3001L, "cad_element"), "subelement", s1);
        // 2003 is marked unsynced and then saved. This keeps it out of the catalogue lists below,
        // but not out of getCostElementBySub.
        DynamicObject unsynced = pair(2003L, 3003L, "003", true);
        unsynced.set("syncflag", false);
        save(unsynced);

        List<Long[]> initBill = CostElementHelper.getAllCostEle4InitBill();
        assertEquals(2, initBill.size());
        // The result lists 2001 before 2002 even though 2002 was seeded first.
        assertArrayEquals(new Long[]{2001L, 3001L}, initBill.get(0));
        assertArrayEquals(new Long[]{2002L, 3002L}, initBill.get(1));
        assertEquals(Map.of(2001L, "001", 2002L, "002"), CostElementHelper.getSubElesType());
        assertEquals(Set.of(2001L, 2002L), CostElementHelper.getAllSubelements());
        assertEquals(Set.of("3001|2001", "3002|2002"), CostElementHelper.getAllCostEleStr());
        // 2002 was seeded disabled. Both the enabled and the disabled set consider only synced
        // sub-elements.
        assertEquals(Set.of(2002L), CostElementHelper.getDisableSubElement());
        assertEquals(Set.of(2001L), CostElementHelper.getEnableSubElement());
        assertEquals(3003L, CostElementHelper.getCostElementBySub(2003L));
        assertEquals(Map.of(2002L, 3002L), CostElementHelper.getCostElementBySub(Set.of(2002L)));
        // An empty set means no filter, so all three pairs come back, including the unsynced 2003.
        assertEquals(Map.of(2001L, 3001L, 2002L, 3002L, 2003L, 3003L), CostElementHelper.getCostElementBySub(Set.of()));
    }

    @Test
    void booksThatCalculateByElement() {
        account(100L, true);
        account(200L, false);

        // Account 300 has no record and maps to false rather than being left out. A null set gives
        // an empty map.
        assertEquals(Map.of(100L, true, 200L, false, 300L, false), CostElementHelper.getCalByCostElementMap(Set.of(100L, 200L, 300L)));
        assertEquals(Map.of(), CostElementHelper.getCalByCostElementMap(null));
        assertEquals(Set.of(100L), CostElementHelper.getEnableCalByEleCostAcctIds());
    }

    @Test
    void costRecordElementRowsAreRebuiltPerBook() {
        pair(2001L, 3001L, "001", true);
        pair(2002L, 3002L, "002", true);
        // Book 100 is not by element, and entry 11 already holds a 2002 element row. Book 200 is
        // by element, and entry 21 holds no rows.
        DynamicObject plain = obj("cal_costrecord", "id", 1L, "costaccount", account(100L, false), "localcurrency_id", 1L, "calorg_id", 9L);
        DynamicObject e1 = row(plain, "entry", "id", 11L, "material_id", 500L, "baseunit_id", 600L, "baseqty", d(4));
        row(e1, "subentrycostelement", "costsubelement_id", 2002L);
        DynamicObject byEle = obj("cal_costrecord", "id", 2L, "costaccount", account(200L, true), "localcurrency_id", 1L, "calorg_id", 9L);
        DynamicObject e2 = row(byEle, "entry", "id", 21L, "material_id", 501L, "baseqty", d(2));

        CostElementHelper.addCostRecElements(new DynamicObject[]{plain, byEle});

        // In a book not by element, existing rows are replaced by one default material row. Its
        // material comes from the entry, its currency from the bill's localcurrency and seq starts
        // at 1.
        DynamicObjectCollection subs = e1.getDynamicObjectCollection("subentrycostelement");
        assertEquals(1, subs.size());
        assertEquals(DEF[0], subs.get(0).getLong("costsubelement_id"));
        assertEquals(DEF[1], subs.get(0).getLong("costelement_id"));
        assertEquals(500L, subs.get(0).getLong("sub_material_id"));
        assertEquals(1L, subs.get(0).getLong("sub_currency_id"));
        assertEquals(1, subs.get(0).getInt("seq"));
        // A by-element book gets one row per enabled synced sub-element, numbered 1 and 2.
        subs = e2.getDynamicObjectCollection("subentrycostelement");
        assertEquals(2, subs.size());
        assertEquals(Set.of(2001L, 2002L), Set.of(subs.get(0).getLong("costsubelement_id"), subs.get(1).getLong("costsubelement_id")));
        assertEquals(2, subs.get(1).getInt("seq"));
    }

    @Test
    void withTheDiffSubParamOnlyTheDefaultMaterialRowIsRebuilt() {
        // With this database parameter set to "true", even a by-element book gets only the default
        // material row. The existing 2002 row is dropped.
        rec("cal_dbparam", "key", "cal_bal_data_compression", "value", "true");
        pair(DEF[0], DEF[1], "001", true);
        pair(2002L, 3002L, "002", true);
        DynamicObject bill = obj("cal_costrecord", "id", 2L, "costaccount", account(200L, true), "localcurrency_id", 1L);
        DynamicObject entry = row(bill, "entry", "id", 21L, "material_id", 501L, "baseqty", d(2));
        row(entry, "subentrycostelement", "costsubelement_id", 2002L);

        CostElementHelper.addCostRecElements(new DynamicObject[]{bill});

        DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentrycostelement");
        assertEquals(1, subs.size());
        assertEquals(DEF[0], subs.get(0).getLong("costsubelement_id"));
        assertEquals(DEF[1], subs.get(0).getLong("costelement_id"));
        assertEquals(501L, subs.get(0).getLong("sub_material_id"));
    }

    @Test
    void elementDetailsAreSavedForCostRecordsAndAdjustBills() {
        pair(2001L, 3001L, "001", true);
        DynamicObject org = rec("bos_org", "id", 9L);
        DynamicObject plain = obj("cal_costrecord", "id", 1L, "costaccount", account(100L, false), "localcurrency_id", 1L, "calorg", org);
        row(plain, "entry", "id", 11L, "material_id", 500L, "baseunit_id", 600L, "baseqty", d(4));
        save(plain);
        // Book 200 is by element. The adjust bill's currency is 2 and its entry material is 501.
        DynamicObject adj = obj("cal_costadjustbill", "id", 3L, "costaccount", account(200L, true), "currency_id", 2L, "calorg", org);
        row(adj, "entryentity", "id", 31L, "material", rec("bd_material", "id", 501L), "storageorgunit", org);
        save(adj);

        CostElementHelper.insertCostElements(new DynamicObject[]{plain});
        CostElementHelper.insertCostElements(new DynamicObject[]{adj}, false);

        // The cost record is not by element, so it gets a single detail row for the default
        // material sub-element.
        List<Object[]> details = rows("select fcostsubelementid, factualcost from t_cal_costrecord_detail where fentryid = 11");
        assertEquals(1, details.size());
        assertEquals(DEF[0], details.get(0)[0]);
        details = rows("select fcostsubelementid, fcostelementid, fmaterialid, fcurrencyid from t_cal_costadjust_detail where fentryid = 31");
        assertEquals(1, details.size());
        // The adjust detail carries the enabled pair 2001/3001, the entry's material 501 and the
        // bill's currency 2.
        assertArrayEquals(new Object[]{2001L, 3001L, 501L, 2L}, details.get(0));
    }

    @Test
    void initBillGetsTheDefaultMaterialRowUnlessByElementOrStandardCost() {
        DynamicObject bill = obj("cal_initbill", "id", 8L, "costaccount", account(100L, false));
        // Entry 1 is accounttype "A", with amount 6 and a null cost diff. Its first sub row holds
        // other values (1 and 9), and a second sub row holds sub-element 2.
        DynamicObject e1 = row(bill, "entryentity", "material", rec("bd_material", "id", 500L), "baseunit", rec("bd_measureunits", "id", 600L),
                "baseqty", d(3), "price", d(2), "amount", d(6), "costdiff", null, "accounttype", "A");
        row(e1, "subentryentity", "costsubelement", 1L, "sub_amount", d(1), "sub_costdiff", d(9));
        row(e1, "subentryentity", "costsubelement", 2L);
        // An accounttype "D" entry with no sub rows. The assertions below expect it to stay
        // without rows.
        row(bill, "entryentity", "baseqty", d(1), "accounttype", "D");
        save(bill);
        // Book 200 is by element. Its bill is expected to get no rows.
        DynamicObject byEle = obj("cal_initbill", "id", 9L, "costaccount", account(200L, true));
        row(byEle, "entryentity", "baseqty", d(1), "accounttype", "A");
        save(byEle);

        CostElementHelper.insertCostElements4Initcal(new DynamicObject[]{bill, byEle});

        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(8L, "cal_initbill").getDynamicObjectCollection("entryentity");
        DynamicObjectCollection subs = entries.get(0).getDynamicObjectCollection("subentryentity");
        assertEquals(2, subs.size());
        assertEquals(DEF[0], subs.get(0).getLong("costsubelement"));
        assertEquals(DEF[1], subs.get(0).getLong("costelement"));
        assertEquals(500L, subs.get(0).getLong("sub_material"));
        // The first sub row is rewritten to the default pair. It takes the entry amount 6 in place
        // of 1, and 0 from the null cost diff in place of 9. The second row (sub-element 2) is
        // kept.
        assertEquals(0, d(6).compareTo(subs.get(0).getBigDecimal("sub_amount")));
        assertEquals(0, d(0).compareTo(subs.get(0).getBigDecimal("sub_costdiff")));
        assertEquals(2L, subs.get(1).getLong("costsubelement"));
        assertEquals(0, entries.get(1).getDynamicObjectCollection("subentryentity").size());
        assertEquals(0, BusinessDataServiceHelper.loadSingle(9L, "cal_initbill").getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").size());
    }

    @Test
    void initBillWithoutSubRowsGetsItsFirstOne() {
        DynamicObject bill = obj("cal_initbill", "id", 8L, "costaccount", account(100L, false));
        row(bill, "entryentity", "material", rec("bd_material", "id", 500L), "baseqty", d(3), "amount", d(6), "accounttype", "A");
        save(bill);

        // An entry with no sub rows gets a new first row: the default pair, material 500 and the
        // entry amount 6.
        CostElementHelper.insertCostElements4Initcal(new DynamicObject[]{bill});

        DynamicObjectCollection subs = BusinessDataServiceHelper.loadSingle(8L, "cal_initbill").getDynamicObjectCollection("entryentity")
                .get(0).getDynamicObjectCollection("subentryentity");
        assertEquals(1, subs.size());
        assertEquals(DEF[0], subs.get(0).getLong("costsubelement"));
        assertEquals(500L, subs.get(0).getLong("sub_material"));
        assertEquals(0, d(6).compareTo(subs.get(0).getBigDecimal("sub_amount")));
    }

    @Test
    void expenseItemsMapToTheirElementsElseTheDefaultFee() {
        // 2009 is marked default and has type 002, so it becomes the fallback for fee items.
        DynamicObject fee = pair(2009L, 3009L, "002", true);
        fee.set("defaultvalue", true);
        save(fee);
        DynamicObject sub = pair(2005L, 3005L, "002", true);
        DynamicObject ct = rec("cal_bd_costtype", "id", 7L);
        // Cost type 7 maps expense item 900 to sub-element 2005. Item 901 has an entry with no
        // sub-element.
        rec("cad_subelemententry", "costtype", ct, "subelement", sub, "expenseitem", rec("er_expenseitemedit", "id", 900L));
        rec("cad_subelemententry", "costtype", ct, "expenseitem", rec("er_expenseitemedit", "id", 901L));

        Map<String, Long[]> map = CostElementHelper.buildExitemElement(Set.of(900L, 901L, 902L), Set.of(7L));

        assertArrayEquals(new Long[]{2005L, 3005L}, map.get("7|900"));
        // 900's mapping applies only under cost type 7. The "0|900" key, 901 (entry without a
        // sub-element) and 902 (no entry) all get the default fee pair 2009/3009.
        assertArrayEquals(new Long[]{2009L, 3009L}, map.get("0|900"));
        assertArrayEquals(new Long[]{2009L, 3009L}, map.get("7|901"));
        assertArrayEquals(new Long[]{2009L, 3009L}, map.get("7|902"));
    }
}
