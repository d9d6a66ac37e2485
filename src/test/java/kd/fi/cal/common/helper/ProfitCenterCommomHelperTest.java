/*
 * Tests ProfitCenterCommomHelper, which decides whether a bill crosses profit centres, collects
 * inner-settlement parameters and warehouse/location maps, builds account group records that pair
 * outbound with inbound cost records, and expands profit-centre groups. Most helpers return their
 * results through maps and sets that the caller passes in. Each test therefore creates empty
 * collections, calls the helper and inspects them afterwards. Cost records and cal bills are built
 * in memory by calBill and costRecord, while referenced base data is saved through save.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;

class ProfitCenterCommomHelperTest {

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    /**
     * Sets the id before the other pairs and saves the result. An entity saved with only an id is
     * enough to serve as a reference value in another record.
     */
    private static DynamicObject save(String entity, Object id, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Builds an unsaved cal bill that points at its business bill type through a saved
     * bos_entityobject whose id is the entity number. Its single entry holds the partner under
     * partnerKey.
     */
    private static DynamicObject calBill(String calEntity, String bizEntity, long bizBillId, String partnerKey, DynamicObject partner) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(calEntity);
        bill.set("bizentityobject", save("bos_entityobject", bizEntity));
        bill.set("bizbillid", bizBillId);
        bill.getDynamicObjectCollection("entry").addNew().set(partnerKey, partner);
        return bill;
    }

    @Test
    void crossProfitCenterFollowsTheInternalCompanyOfSupplierAndCustomer() {
        DynamicObject company = save("bos_org", 900L);
        // internal_company 0 marks a partner with no internal company. Supplier 61 points to
        // company 900.
        DynamicObject outer = save("bd_supplier", 60L, "internal_company", 0L);
        DynamicObject inner = save("bd_supplier", 61L, "internal_company", company);
        DynamicObject customer = save("bd_customer", 62L, "internal_company", 0L);
        DynamicObject[] bills = {calBill("cal_incalbill", "im_purinbill", 1L, "balancesupplier", outer),
                calBill("cal_incalbill", "im_purinbill", 2L, "balancesupplier", inner),
                calBill("cal_outcalbill", "im_saloutbill", 3L, "balancecustomer", customer),
                calBill("cal_outcalbill", "im_purinbill", 4L, "balancesupplier", outer)};
        Map<Long, Boolean> sup = new HashMap<>();
        Map<Long, Boolean> cus = new HashMap<>();
        // Each map is keyed by bizbillid and holds true when the partner has an internal company.
        // Bill 4 is an out cal bill that carries a supplier, and it appears in neither map, so
        // suppliers are read only from in cal bills and customers only from out cal bills.
        ProfitCenterCommomHelper.setBizbillIdSupplierCustomerMap(Set.of(60L, 61L), Set.of(62L), bills, sup, cus);
        assertEquals(Map.of(1L, false, 2L, true), sup);
        assertEquals(Map.of(3L, false), cus);

        // Bill 1's supplier has no internal company, so the bill crosses centres. Bill 2's
        // supplier is internal, so it does not. Bill 3's customer has no internal company, so it
        // does.
        assertTrue(ProfitCenterCommomHelper.checkIsOutProfitCenter(101, 102, false, "im_purinbill", sup, cus, 1L));
        assertFalse(ProfitCenterCommomHelper.checkIsOutProfitCenter(101, 102, false, "im_purinbill", sup, cus, 2L));
        assertTrue(ProfitCenterCommomHelper.checkIsOutProfitCenter(101, 102, false, "im_saloutbill", sup, cus, 3L));
        // A bill missing from the map counts as internal.
        assertFalse(ProfitCenterCommomHelper.checkIsOutProfitCenter(101, 102, false, "im_purinbill", sup, cus, 4L));
    }

    @Test
    void crossProfitCenterNeedsTwoDifferentCentresOnARealBill() {
        Map<Long, Boolean> none = Map.of();
        // Different centres on a material requisition bill count as crossing.
        assertTrue(ProfitCenterCommomHelper.checkIsOutProfitCenter(101, 102, false, "im_materialreqoutbill", none, none, 1L));
        // The bill does not cross when both centres are equal, when the second centre is 0, or
        // when the boolean argument is true. A transfer bill does not cross even with two
        // different centres.
        assertFalse(ProfitCenterCommomHelper.checkIsOutProfitCenter(101, 101, false, "im_mdc_mftmanuinbill", none, none, 1L));
        assertFalse(ProfitCenterCommomHelper.checkIsOutProfitCenter(101, 0, false, "im_mdc_mftproorder", none, none, 1L));
        assertFalse(ProfitCenterCommomHelper.checkIsOutProfitCenter(101, 102, true, "im_mdc_mftreturnbill", none, none, 1L));
        assertFalse(ProfitCenterCommomHelper.checkIsOutProfitCenter(101, 102, false, "im_transbill", none, none, 1L));
    }

    @Test
    void settleParamsGoOutBySupplyRowsAndInByDemandRows() {
        DynamicObject pc101 = save("bd_profitcenter", 101L);
        DynamicObject pc102 = save("bd_profitcenter", 102L);
        DynamicObject pc103 = save("bd_profitcenter", 103L);
        // Parameter from centre 101 to 102, with one data row for each column type: sup, dem and
        // other.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("cal_innersettle_param");
        param.set("enable", true);
        param.set("profitcenter", pc101);
        param.set("cpprofitcenter", pc102);
        param.set("billfilterstr_tag", "{}");
        DynamicObjectCollection info = param.getDynamicObjectCollection("datainfo");
        String[][] rows = {{"price", "sup"}, {"qty", "dem"}, {"amount", "other"}};
        for (String[] r : rows) {
            DynamicObject row = info.addNew();
            row.set("targetfieldkey", r[0]);
            row.set("columntype", r[1]);
        }
        // Second enabled parameter from centre 103 to itself, used to show the unfiltered read.
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("cal_innersettle_param");
        other.set("enable", true);
        other.set("profitcenter", pc103);
        other.set("cpprofitcenter", pc103);
        other.getDynamicObjectCollection("datainfo").addNew().set("columntype", "sup");
        SaveServiceHelper.save(new DynamicObject[] {param, other});

        Map<String, List<Map<String, Object>>> allOut = new HashMap<>();
        Map<Long, List<Map<String, Object>>> out = new HashMap<>();
        Map<String, List<Map<String, Object>>> allIn = new HashMap<>();
        Map<Long, List<Map<String, Object>>> in = new HashMap<>();
        // Out entries are keyed "profitcenter_cpprofitcenter" and filled from sup rows. In entries
        // are keyed the other way round and filled from dem rows. Rows of type other go to neither
        // map, so the in list has one entry. The per-id maps are keyed by 101 for out and by 102
        // for in, and billfilterstr_tag is copied as billfilterstr. The set {102} leaves out the
        // 103 parameter.
        ProfitCenterCommomHelper.getSettleParamMap(Set.of(102L), allOut, out, allIn, in);
        assertEquals(Set.of("101_102"), allOut.keySet());
        assertEquals("price", allOut.get("101_102").get(0).get("targetfieldkey"));
        assertEquals("{}", out.get(101L).get(0).get("billfilterstr"));
        assertEquals(Set.of("102_101"), allIn.keySet());
        assertEquals("qty", in.get(102L).get(0).get("targetfieldkey"));
        assertEquals(1, in.get(102L).size());

        allOut.clear();
        // An empty id set applies no filter, so both enabled parameters reach allOut.
        ProfitCenterCommomHelper.getSettleParamMap(new HashSet<>(), allOut, out, allIn, in);
        assertEquals(Set.of("101_102", "103_103"), allOut.keySet());
    }

    @Test
    void warehouseLocationMaps() {
        DynamicObject org = save("bos_org", 30L);
        DynamicObject wh = BusinessDataServiceHelper.newDynamicObject("bd_warehouse");
        wh.set("id", 50L);
        wh.set("enable", true);
        wh.set("isopenlocation", true);
        wh.set("createtime", new Date());
        // Warehouse 50 has location management on and one location, 70. Warehouse 51 has it off
        // and no locations.
        wh.getDynamicObjectCollection("entryentity").addNew().set("location", save("bd_location", 70L));
        SaveServiceHelper.save(new DynamicObject[] {wh});
        save("bd_warehouse", 51L, "enable", true, "isopenlocation", false, "createtime", new Date());
        // Only the setup with startstatus B reaches orgWh, so org 31's setup with status A is
        // dropped.
        save("im_warehousesetup", 1L, "org", org, "warehouse", wh, "startstatus", "B", "createtime", new Date());
        save("im_warehousesetup", 2L, "org", save("bos_org", 31L), "warehouse", wh, "startstatus", "A", "createtime", new Date());
        Map<Long, Long> orgWh = new HashMap<>();
        Set<Long> open = new HashSet<>();
        Map<Long, Long> whLoc = new HashMap<>();
        ProfitCenterCommomHelper.getWareHouseLocationMap(orgWh, open, whLoc);
        assertEquals(Map.of(30L, 50L), orgWh);
        assertEquals(Set.of(50L), open);
        assertEquals(70L, whLoc.get(50L));
        // Warehouse 51 is still a key of whLoc even though it has no location rows.
        assertTrue(whLoc.containsKey(51L));
    }

    /**
     * Builds an unsaved cost record with one entry. bookdate is new Date(id), so record 20's date
     * is later than record 10's. calentryid is entryId + 1 and baseqty is 3.
     */
    private static DynamicObject costRecord(long id, long bizBillId, long calBillId, String billno, DynamicObject acct,
            long entryId, long bizEntryId, long srcEntryId) {
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
        rec.set("id", id);
        rec.set("bizbillid", bizBillId);
        rec.set("calbillid", calBillId);
        rec.set("billno", billno);
        rec.set("costaccount", acct);
        rec.set("bookdate", new Date(id));
        DynamicObject e = rec.getDynamicObjectCollection("entry").addNew();
        e.set("id", entryId);
        e.set("bizbillentryid", bizEntryId);
        e.set("srcbillentryid", srcEntryId);
        e.set("calentryid", entryId + 1);
        e.set("baseqty", new BigDecimal("3"));
        return rec;
    }

    @Test
    void groupRecordPairsOutboundWithMatchingInboundEntry() {
        DynamicObject acct = save("cal_bd_costaccount", 300L);
        DynamicObject out = costRecord(10L, 1L, 11L, "O1", acct, 4001L, 77L, 0L);
        DynamicObject in = costRecord(20L, 2L, 21L, "I1", acct, 5001L, 77L, 0L);
        Set<DynamicObject> records = new HashSet<>();
        DynamicObject setting = save("cal_billgroupsetting", 600L, "costcolumn", "c", "costfields", "f");
        // Both records share bizbillentryid 77, so they pair. The group value is
        // "inEntryId#outEntryId", 5001#4001, and destbookdate comes from the inbound record, new
        // Date(20). Two entries are written, typed 0 and 1; entry 1 carries cost account 300 and
        // entry 0 carries the occupied quantity 3 taken from baseqty.
        ProfitCenterCommomHelper.createAccountGroupRecord(in, out, records, setting, 1L, null, null, null, false);
        assertEquals(1, records.size());
        DynamicObject rec = records.iterator().next();
        assertEquals("5001#4001", rec.getString("groupvalue"));
        assertEquals("cal_billgroupsetting", rec.getString("groupsettingtype"));
        assertEquals(new Date(20L), rec.getDate("destbookdate"));
        DynamicObjectCollection entries = rec.getDynamicObjectCollection("entryentity");
        assertEquals(List.of("0", "1"), List.of(entries.get(0).getString("type"), entries.get(1).getString("type")));
        assertEquals(300L, entries.get(1).getLong("costaccount"));
        assertEquals(new BigDecimal("3"), entries.get(0).getBigDecimal("occupiedqty"));

        // A charge-off matches by the inbound source entry; the target record maps back to the source entry.
        DynamicObject chargeOff = costRecord(30L, 3L, 31L, "I2", acct, 6001L, 88L, 77L);
        // With the final flag true, the inbound side matches through its srcbillentryid, 77,
        // against the outbound entry's bizbillentryid, which adds a second record.
        ProfitCenterCommomHelper.createAccountGroupRecord(chargeOff, out, records, null, 1L, null, null, null, true);
        assertEquals(2, records.size());
        DynamicObject target = costRecord(40L, 4L, 41L, "I3", acct, 7001L, 99L, 0L);
        // Target entry 7001 has bizbillentryid 99, which does not equal 77. The maps link outbound
        // entry 4001 to target entry 7001 and 4001 to 77, and that link produces a third record.
        ProfitCenterCommomHelper.createAccountGroupRecord(target, out, records, null, 1L,
                Map.of(4001L, 7001L), Map.of(7001L, 99L), Map.of(4001L, 77L), false);
        assertEquals(3, records.size());
        // Without the maps the same target and outbound pair adds no record.
        ProfitCenterCommomHelper.createAccountGroupRecord(target, out, records, null, 1L, null, null, null, false);
        assertEquals(3, records.size());
    }

    @Test
    void bizBillEntryMapsKeepTypeAFirstEntry() {
        DynamicObject acct = save("cal_bd_costaccount", 300L);
        DynamicObject out = costRecord(10L, 1L, 11L, "O1", acct, 4001L, 77L, 0L);
        DynamicObject again = costRecord(12L, 1L, 11L, "O2", acct, 4002L, 77L, 0L);
        Map<Long, String> m1 = new HashMap<>();
        Map<Long, Long> m2 = new HashMap<>();
        // m1 is filled only when the record's account maps to "A". It maps each bizbillentryid to
        // "recordId_entryId", and the first record wins, so 77 stays "10_4001" rather than
        // "12_4002". m2 maps every entry id to its bizbillentryid.
        ProfitCenterCommomHelper.getBizBillEntryIdCompanyAmtMap(new DynamicObject[] {out, again}, Map.of(300L, "A"), m1, m2);
        assertEquals(Map.of(77L, "10_4001"), m1);
        assertEquals(Map.of(4001L, 77L, 4002L, 77L), m2);
        m1.clear();
        // An account mapped to "B" leaves m1 empty, and this call passes null for m2.
        ProfitCenterCommomHelper.getBizBillEntryIdCompanyAmtMap(new DynamicObject[] {out}, Map.of(300L, "B"), m1, null);
        assertTrue(m1.isEmpty());
    }

    @Test
    void profitCentresOfGroups() {
        DynamicObject g7 = save("bd_profitcentergroup", 7L);
        DynamicObject g8 = save("bd_profitcentergroup", 8L);
        save("bd_profitcenter", 101L, "group", g7);
        save("bd_profitcenter", 102L, "group", g7);
        save("bd_profitcenter", 103L, "group", g8);
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cal_rule");
        DynamicObjectCollection groups = rule.getDynamicObjectCollection("mulprofitcentergroup");
        groups.addNew().set("fbasedataid", g7);
        // With true, each row is an entry whose fbasedataid holds a group. With false, each row is
        // a query result carrying the group id. A group id with no profit centres (9) gives an
        // empty set.
        assertEquals(Set.of(101L, 102L), ProfitCenterCommomHelper.getProfitcenterByProfitcenterGroup(groups, true));
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_profitcentergroup", "id", new QFilter("id", "=", 8L).toArray());
        assertEquals(Set.of(103L), ProfitCenterCommomHelper.getProfitcenterByProfitcenterGroup(rows, false));
        rows = QueryServiceHelper.query("bd_profitcentergroup", "id", new QFilter("id", "=", 9L).toArray());
        assertTrue(ProfitCenterCommomHelper.getProfitcenterByProfitcenterGroup(rows, false).isEmpty());
    }
}
