/*
 * Exercises SynBizBillHelper, which checks business bills before cost documents are generated from
 * them. It verifies a bill's cost accounts and prices initial accounting bills at actual or
 * standard cost, with currency conversion. It also filters purchase write-off rows, reads entry
 * keys from entity metadata, and builds account-to-bill maps that the ISyncBizBillEx plug-in Ex
 * may narrow. Each test saves its own base data through the service helpers and the shared
 * save/date/d helpers of the sibling tests. It then checks the results and the SynBillErrInfo
 * entries, keyed by bill id, that the helper leaves behind. Ex answers through static fields, so
 * reset clears them before every test.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.AccountingSysHelperTest.save;
import static kd.fi.cal.common.helper.InitCalBillHelperTest.d;
import static kd.fi.cal.common.helper.InitCalBillHelperTest.date;
import static kd.fi.cal.common.helper.InitCalBillHelperTest.head;
import static kd.fi.cal.common.helper.InitCalBillHelperTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.fi.cal.common.model.CostAccountInfo;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.sdk.fi.cal.extpoint.costrecord.ISyncBizBillEx;

class SynBizBillHelperTest {

    /**
     * Default element and sub-element ids that rows() prints for an entry of an account that does
     * not calculate by cost element.
     */
    static final long DEF_SUB = InitCalBillHelperTest.DEF_SUB, DEF_ELE = InitCalBillHelperTest.DEF_ELE;

    /** The plug-in registered in META-INF/services; it answers what a test sets, else null. */
    public static class Ex implements ISyncBizBillEx {
        /**
         * Answers handed back by the plug-in; a null gen leaves the bill maps as they are, while a
         * null noGen yields an empty entry map.
         */
        static Map<Long, Set<Long>> gen, noGen;
        static Map<Long, Set<String>> noDeal;

        /**
         * Ignores both arguments; the helper keeps, per account in its input, only the bill ids
         * also listed here.
         */
        public Map<Long, Set<Long>> getGenCoRecordAcctIdBillIdsMap(String entity, Map<Long, Set<Long>> map) {
            return gen;
        }

        public Map<Long, Set<Long>> getNoGenCoRecordAcctIdBillEntryIdsMap(String entity, Map<Long, Set<Long>> map) {
            return noGen;
        }

        /**
         * Only purchase-in bills get field lists, so cost records of any other entity keep all
         * their fields.
         */
        public Map<Long, Set<String>> getCoRecordNoDealFields(String entity, Set<Long> acctIds) {
            return "im_purinbill".equals(entity) ? noDeal : null;
        }
    }

    @BeforeEach
    void reset() {
        // Host data and the static Ex answers would otherwise carry one test's state into the
        // next.
        Host.reset();
        Ex.gen = Ex.noGen = null;
        Ex.noDeal = null;
    }

    /**
     * Adds a row to the collection named key (an entry of a bill, or a sub-entry when bill is
     * itself a row) and sets alternating field/value pairs; an odd-length kv throws
     * ArrayIndexOutOfBoundsException.
     */
    static DynamicObject entry(DynamicObject bill, String key, Object... kv) {
        DynamicObject row = bill.getDynamicObjectCollection(key).addNew();
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        return row;
    }

    /**
     * Builds account id to id-set maps from pairs of Long and Long[]; an empty array gives an
     * empty set, and a repeated key keeps the last set.
     */
    static Map<Long, Set<Long>> map(Object... kv) {
        Map<Long, Set<Long>> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((Long) kv[i], new HashSet<>(Arrays.asList((Long[]) kv[i + 1])));
        }
        return m;
    }

    /**
     * New unsaved object of the entity with the given field/value pairs; nothing is persisted
     * until a caller saves it.
     */
    static DynamicObject bizObj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    @Test
    void costAccountMustBeOpenAndStartAfterTheBill() throws Exception {
        DynamicObject org = save("bos_org", 100, "name", "Org100");
        save("cal_bd_costaccount", 11, "number", "CA01", "name", "Book", "calorg", org);
        save("cal_bd_costaccount", 12, "number", "CA02", "name", "NoPeriod", "calorg", org);
        // Only account 11 gets a control entry: current period from 2024-07-01, initialisation not
        // ended.
        DynamicObject sys = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        entry(sys, "entry", "costaccount", BusinessDataServiceHelper.loadSingle(11L, "cal_bd_costaccount"),
            "currentperiod", save("bd_period", 9, "begindate", date("2024-07-01")), "isenabled", false);
        SaveServiceHelper.save(new DynamicObject[]{sys});
        DynamicObjectCollection accts = QueryServiceHelper.query("cal_bd_costaccount", "id,number,name,calorg", null, "id");
        DynamicObjectCollection first = new DynamicObjectCollection();
        first.add(accts.get(0));
        Map<Long, SynBillErrInfo> errs = new HashMap<>();
        Map<Long, Boolean> endInit = new HashMap<>();
        Map<Long, DynamicObject> start = new HashMap<>();
        // Bill ids still to sync; every bill that fails verification is removed from this set.
        Set<Long> idSet = new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L, 5L));

        // The arguments are the accounts, the owner org, the bill id and then the shared result
        // maps; 2024-06-30 is before the period start, so bill 1 passes.
        assertTrue(SynBizBillHelper.verifyCostAccount(first, 200, 1, new HashMap<>(), endInit, idSet, errs, start, bizObj("im_purinbill", "biztime", date("2024-06-30"))));
        // Equal dates fail because the business date must be strictly before 2024-07-01; the error
        // for bill 2 carries code 3.
        assertFalse(SynBizBillHelper.verifyCostAccount(first, 200, 2, new HashMap<>(), endInit, idSet, errs, start, bizObj("im_purinbill", "biztime", date("2024-07-01"))));
        assertEquals("3 单据业务日期必须小于成本账簿“CA01（Book）”启用期间的开始日期“2024-07-01”，同步生成初始核算单失败。", errs.get(2L).getErrCode() + " " + errs.get(2L).getErrMsg());
        // An account without a period setting fails with a link to the period settings of its org.
        assertFalse(SynBizBillHelper.verifyCostAccount(accts, 200, 3, new HashMap<>(), endInit, idSet, errs, start, bizObj("im_purinbill", "biztime", date("2024-06-30"))));
        assertTrue(errs.get(3L).getErrMsg().startsWith("成本账簿“CA02（NoPeriod）”未设置当前期间"));
        assertEquals("cal_sysctrlentity {\"org\":100}", errs.get(3L).getLinkInfo().getTargetFormId() + " " + errs.get(3L).getLinkInfo().getFilterJson());
        endInit.put(11L, true);
        // No bill is passed here; the ended-initialisation flag alone fails account 11.
        assertFalse(SynBizBillHelper.verifyCostAccount(first, 200, 4, new HashMap<>(), endInit, idSet, errs, start, null));
        assertEquals("成本账簿“CA01（Book）”已结束初始化，同步生成初始核算单失败。", errs.get(4L).getErrMsg());
        // No account: the owner's name and a link to its cost accounts.
        assertFalse(SynBizBillHelper.verifyCostAccount(new DynamicObjectCollection(), 100, 5, new HashMap<>(), endInit, idSet, errs, start, null));
        assertTrue(errs.get(5L).getErrMsg().startsWith("货主Org100没有找到可用的成本账簿"));
        assertEquals("{\"calorg\":100}", errs.get(5L).getLinkInfo().getFilterJson());
        // Bills 2 to 5 failed and left the id set; start holds only account 11, the one with a
        // current period.
        assertEquals(Set.of(1L), idSet);
        assertEquals(Set.of(11L), start.keySet());
    }

    /** A cal_initbill (bizbillid 1000 + id) of the account, booked 2024-06-15, with one entry of 4 units worth 20.00. */
    static DynamicObject initBill(long id, DynamicObject acct, String accountType, Object material) throws Exception {
        DynamicObject bill = InitCalBillHelperTest.newBill();
        bill.set("id", id);
        bill.set("bizbillid", 1000 + id);
        bill.set("costaccount", acct);
        bill.set("bookdate", date("2024-06-15"));
        // Quantity 4 and amount 20.00 give an actual unit price of 5, the base of every figure
        // checked below.
        DynamicObject e = InitCalBillHelperTest.entry(bill, 5000 + id, "4");
        e.set("amount", d("20.00"));
        e.set("accounttype", accountType);
        e.set("material", material);
        return bill;
    }

    @Test
    void initBillsArePricedByActualOrStandardCost() throws Exception {
        // The cost dimension is the material alone, so standard cost is looked up by material.
        save("cal_setting", CommonSettingHelper.ID, "caldimensioncols", ",material,");
        DynamicObject ct = save("cal_bd_costtype", 5, "number", "CT01", "name", "标准成本"), org = save("bos_org", 100);
        DynamicObject acct = save("cal_bd_costaccount", 11, "costtype", ct, "enable", true,
            "calpolicy", save("cal_bd_calpolicy", 6, "calbycostelement", false));
        // The org's cost type is in force from 2024-01-01; a later one has expired by the book date.
        save("cal_bd_costtypeorg", 1, "costaccount", acct, "calorg", org, "costtype", ct, "bizstatus", "1", "effectdate", date("2024-01-01"));
        save("cal_bd_costtypeorg", 2, "costaccount", acct, "calorg", org, "costtype", save("cal_bd_costtype", 4), "bizstatus", "1",
            "effectdate", date("2024-02-01"), "invaliddate", date("2024-06-01"));
        // Standard cost info of cost type 5 for material 22 is 3.00 plus 1.50 per unit, 4.50 in
        // all.
        DynamicObject info = bizObj("cad_matcostinfo", "costtype", 5L, "material", 22L, "matversion", 0L, "auxpty", 0L,"effectdate", date("2024-01-01"),
            "expdate", date("2099-12-31"), "status", "C", "enable", "1");
        entry(info, "entryentity", "element", 801L, "subelement", 901L, "standardcost", d("3.00"));
        entry(info, "entryentity", "element", 802L, "subelement", 902L, "standardcost", d("1.50"));
        SaveServiceHelper.save(new DynamicObject[]{info});
        save("bd_currency", 7, "name", "EUR");
        // One EUR is 0.5 of currency 1, so a 20.00 EUR amount becomes 10.00.
        save("bd_exrate", 1, "srccurrency", 7L, "tgtcurrency", 1L, "effectdate", date("2024-01-01"), "quotetype", false, "rate", d("0.5"));
        // Account 21 calculates by element (sub-elements 901, 902); its bill is in EUR.
        DynamicObject byEleAcct = save("cal_bd_costaccount", 21, "costtype", ct, "enable", true,
            "calpolicy", save("cal_bd_calpolicy", 7, "calbycostelement", true));
        save("cal_bd_costtypeorg", 3, "costaccount", byEleAcct, "calorg", org, "costtype", ct, "bizstatus", "1");
        // Each element detail links sub-element 901 to element 801 and 902 to 802, matching the
        // cost info rows.
        for (long sub : new long[]{901, 902}) {
            save("cad_subelement", sub, "syncflag", true, "enable", true);
            save("cad_elementdetail", sub, "element", sub - 100, "subelement", sub);
        }
        // Type A bills keep their actual cost, and type D bills are priced at standard cost with
        // the gap kept as a difference. Material 23 has no cost info, so bills 4 and 6 must fail.
        DynamicObject actual = initBill(1, acct, "A", 22L), std = initBill(2, acct, "D", 22L), euro = initBill(3, acct, "A", 22L),
            noInfo = initBill(4, acct, "D", save("bd_material", 23, "number", "M002")),
            noInfoByStorage = initBill(6, acct, "D", 23L), byEle = initBill(5, byEleAcct, "D", 22L);
        // The storage org's cost type comes before the cal org's.
        DynamicObject storage = save("bos_org", 200);
        noInfoByStorage.getDynamicObjectCollection("entryentity").get(0).set("storageorgunit", storage);
        save("cal_bd_costtypeorg", 4, "costaccount", acct, "calorg", org, "storageorgunit", storage, "bizstatus", "1",
            "costtype", save("cal_bd_costtype", 6, "number", "CT02", "name", "计划成本"));
        // Bill currency by bizbillid: 1003 and 1005 are in EUR, the rest in currency 1.
        Map<Long, Long> currency = Map.of(1001L, 1L, 1002L, 1L, 1003L, 7L, 1004L, 1L, 1005L, 7L, 1006L, 1L);
        Map<Long, CostAccountInfo> accInfos = new HashMap<>();
        Map<Long, SynBillErrInfo> errs = new HashMap<>();

        SynBizBillHelper.handleInitBillStdCost(new DynamicObject[]{actual, std, euro, noInfo, noInfoByStorage, byEle}, accInfos, errs, currency, new HashMap<>());
        CostAccountInfo accInfo = accInfos.get(11L);
        // Account 11 resolves to cost type 5 through its org; type 4 had expired by the book date
        // and is skipped.
        assertEquals("false false 5 标准成本", accInfo.isEnableStd() + " " + accInfo.isCalBySubElement() + " " + accInfo.getCostTypeId() + " " + accInfo.getCostTypeName());
        DynamicObject e = actual.getDynamicObjectCollection("entryentity").get(0);
        // Actual cost: price 20.00 / 4 = 5, no difference.
        assertEquals("5.0000000000 20.00 0", head(e));
        assertEquals("1:" + DEF_ELE + "/" + DEF_SUB + " 5.0000000000 20.00 0", rows(e));
        e = std.getDynamicObjectCollection("entryentity").get(0);
        // Standard cost: 4 × 4.50 = 18.00, difference 20.00 − 18.00 = 2.00, and the entry is
        // marked A.
        assertEquals("4.5000000000 18.00 2.00 A", head(e) + " " + e.getString("createtype"));
        assertEquals("1:" + DEF_ELE + "/" + DEF_SUB + " 4.5000000000 18.00 2.00", rows(e));
        // 20.00 EUR × 0.5 = 10.00, so the price is 10.00 / 4 = 2.50.
        assertEquals("2.5000000000 10.00 0", head(euro.getDynamicObjectCollection("entryentity").get(0)));
        e = byEle.getDynamicObjectCollection("entryentity").get(0);
        // By element in EUR: a standard 18.00 against an actual 10.00 gives −8.00.
        assertEquals("4.5000000000 18.00 -8.00", head(e));
        // The difference is split by standard amount: −8.00 × 12/18 = −5.33 and −8.00 × 6/18 =
        // −2.67.
        assertEquals("1:801/901 3.00 12.00 -5.33|2:802/902 1.50 6.00 -2.67", rows(e));
        // Bill 6 is checked against the storage org's cost type CT02 rather than CT01, so its
        // message names CT02.
        assertEquals(Set.of(1004L, 1006L), errs.keySet());
        assertEquals("物料“【M002】”没有维护成本类型为“CT01 [标准成本]”的物料成本信息。", errs.get(1004L).getErrMsg());
        assertTrue(errs.get(1006L).getErrMsg().endsWith("“CT02 [计划成本]”的物料成本信息。"));
    }

    @Test
    void writeOffRowsNeedALegalEntryAndNoCostRecord() {
        DynamicObject bill = bizObj("im_purinbill", "id", 1001L);
        entry(bill, "billentry", "id", 11L, "material", 40L, "qty", d("1"));
        entry(bill, "billentry", "id", 12L, "material", 40L, "qty", d("0"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Only rows whose source entry has qty > 0 are legal under the im_purinbill to
        // cal_incalbill rule.
        CalBillRuleHelperTest.rule(1, true, "cal_incalbill", "im_purinbill",
            "{\"rows\":[{\"field\":\"qty\",\"op\":\">\",\"value\":0}]}", "material", "material");
        DynamicObject[] rows = new DynamicObject[3];
        // Write-off id and source entry id pairs: entry 11 has qty 1, entry 12 has qty 0, and
        // entry 99 does not exist.
        long[][] v = {{7001, 11}, {7002, 12}, {7003, 99}};
        for (int i = 0; i < 3; i++) {
            rows[i] = bizObj("cal_purwriteoffinfo", "id", v[i][0], "billid", 1001L, "billentryid", v[i][1], "billtype", "im_purinbill");
        }
        // Only 7001 survives: 7002 fails the rule condition and 7003 has no entry.
        assertEquals(List.of(rows[0]), Arrays.asList(SynBizBillHelper.checkBillsSync(rows)));

        DynamicObject rec = bizObj("cal_costrecord", "bizbillid", 1001L);
        entry(rec, "entry", "writeoffid", 7001L);
        SaveServiceHelper.save(new DynamicObject[]{rec});
        // Business log rows for write-offs 7001 and 7002, both marked successful.
        DB.execute(InitCalBillHelperTest.CAL, "insert into t_cal_businesslog (fid, fbizbillid, fsuccess) values (1, 7001, '1'), (2, 7002, '1')");
        // Write-off 7001 now has a cost record of bill 1001, so no row is left.
        assertEquals(0, SynBizBillHelper.checkBillsSync(rows).length);
        // The log of 7001 is rewritten with status 5 and the split message; the row of 7002 keeps
        // status 1.
        assertEquals("5 核销记录已拆单。|1 |", DB.query(InitCalBillHelperTest.CAL, "select fsuccess, flog from t_cal_businesslog order by fid", null, rs -> {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                sb.append(rs.getString(1)).append(' ').append(rs.getString(2)).append('|');
            }
            return sb.toString();
        }));
        // A charge calculation keeps rows that already have cost records; another bill's record does not count.
        assertEquals(List.of(rows[0]), Arrays.asList(SynBizBillHelper.checkBillsSync(rows, true)));
        Set<Object> wfIds = new HashSet<>(Arrays.asList(7001L, 7002L));
        // Only cost records of the given bills count; the matching write-off ids are returned and
        // removed from wfIds.
        assertEquals(Set.of(), SynBizBillHelper.removeHasWfIds(wfIds, Set.of(1002L)));
        assertEquals(Set.of(7001L), SynBizBillHelper.removeHasWfIds(wfIds, Set.of(1001L)));
        assertEquals(Set.of(7002L), wfIds);
        // Without an enabled rule no row is legal.
        rows[0].set("billtype", "im_saloutbill");
        rows[1].set("billtype", "im_saloutbill");
        rows[2].set("billtype", "im_saloutbill");
        assertEquals(0, SynBizBillHelper.checkBillsSync(rows, true).length);
    }

    @Test
    void entryKeysFromMetadata() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        DynamicObject row = entry(bill, "billentry", "material", 40L);
        entry(row, "subentryentity", "submaterial", 40L);
        entry(bill, "settleentry", "amount", d("1"));
        // Without rules, the first entry that holds the material field is used.
        assertEquals("billentry", SynBizBillHelper.getFirstEntryKeyByMatField("im_purinbill", null));
        // The rule maps material to a sub-entry field: the walk goes out to the first-level entry.
        CalBillRuleHelperTest.rule(1, true, "cal_incalbill", "im_purinbill", "", "qty", "amount", "material", "submaterial");
        assertEquals("billentry", SynBizBillHelper.getFirstEntryKeyByMatField("im_purinbill", CalBillRuleHelper.getCalBillRulesWithFieldMap("im_purinbill")));
        CalBillRuleHelperTest.rule(2, true, "cal_incalbill", "im_saloutbill", "", "material", "nosuch");
        // The rule maps material to a field that im_purinbill lacks, so no entry key is found and
        // the result is empty.
        assertEquals("", SynBizBillHelper.getFirstEntryKeyByMatField("im_purinbill", CalBillRuleHelper.getCalBillRulesWithFieldMap("im_saloutbill")));
        // With false, keys are bare names at every level; with true, a sub-entry is prefixed by
        // its parent's key.
        assertEquals(Set.of("billentry", "subentryentity", "settleentry"), SynBizBillHelper.getAllEntryKeys("im_purinbill", false));
        assertEquals(Set.of("billentry", "billentry.subentryentity", "settleentry"), SynBizBillHelper.getAllEntryKeys("im_purinbill", true));
    }

    @Test
    void exchangeRateDirectOrThroughUsd() throws Exception {
        save("bd_currency", 1, "name", "CNY");
        save("bd_currency", 6, "name", "USD");
        save("bd_currency", 7, "name", "EUR");
        save("bd_currency", 9, "name", "JPY");
        // Each rate is source, target, rate and rate table; EUR to CNY is quoted twice, 7.8 in
        // table 8 and 7.5 in table 3.
        Object[][] rates = {{7L, 1L, "7.8", 8L}, {7L, 1L, "7.5", 3L}, {9L, 6L, "1.08", 8L}, {6L, 1L, "7.1", 8L}, {7L, 6L, "1.1", 8L}};
        for (Object[] r : rates) {
            save("bd_exrate", 0, "exratetable", r[3], "srccurrency", r[0], "tgtcurrency", r[1], "effectdate", date("2024-01-01"), "quotetype", false, "rate", d((String) r[2]));
        }
        DynamicObject bill = bizObj("cal_initbill", "id", 1L, "bizbillid", 1001L, "bookdate", date("2024-06-15"));
        // The rate table is the business bill's.
        Map<Long, Long> tables = Map.of(1001L, 8L, 1L, 3L);

        // The arguments are the account currency, then the bill currency; EUR to CNY has a direct
        // rate.
        Map<String, Object> m = SynBizBillHelper.getInitExchangeRateMap(1, 7, tables, bill);
        assertEquals(d("7.8"), m.get("exchangeRate"));
        assertEquals(false, m.get("quoteType"));
        // JPY to CNY has no direct rate, so the conversion goes through USD: 1.08 × 7.1 = 7.668,
        // and 100 becomes 766.80.
        m = SynBizBillHelper.getInitExchangeRateMap(1, 9, tables, bill);
        assertEquals(d("766.80"), InitCalBillHelper.getResultAmount(d("100"), 2, m));
        // Only rates quoted from the bill currency count: USD to CNY exists, yet CNY to USD is
        // reported missing.
        assertEquals("单据本位币“CNY”与成本账簿本位币“JPY”没有汇率关系，并且单据本位币“CNY”与“美元”没有汇率关系，请先维护汇率表。",
            assertThrows(KDBizException.class, () -> SynBizBillHelper.getInitExchangeRateMap(9, 1, tables, bill)).getMessage());
        // EUR reaches USD at 1.1, so only the USD to JPY leg is named as missing.
        assertTrue(assertThrows(KDBizException.class, () -> SynBizBillHelper.getInitExchangeRateMap(9, 7, tables, bill)).getMessage().contains("并且“美元”与成本账簿本位币“JPY”没有汇率关系"));
        // When the bill currency is USD itself, no detour is tried and the message names only the
        // direct pair.
        assertTrue(assertThrows(KDBizException.class, () -> SynBizBillHelper.getInitExchangeRateMap(7, 6, tables, bill)).getMessage().startsWith("单据本位币“USD”与成本账簿本位币“EUR”没有汇率关系，请先"));
    }

    /** Owner 200 belongs to cal org 100 in accounting system 300. */
    static void seedAccounts() {
        DynamicObject org = save("bos_org", 100), owner = save("bos_org", 200);
        DynamicObject sys = save("bd_accountingsys", 300);
        entry(sys, "bizorgentry", "bizorg", owner, "bizacctorg", org);
        SaveServiceHelper.save(new DynamicObject[]{sys});
        DynamicObject single = save("cal_bd_booktype", 1, "isingroup", false), group = save("cal_bd_booktype", 2, "isingroup", true);
        // Each row is id, status, accountcosttype and book type; only 11 combines status C, type A
        // and a non-group book.
        Object[][] accts = {{11L, "C", "A", single}, {13L, "A", "A", single}, {15L, "C", "C", single}, {16L, "C", "A", group}};
        for (Object[] a : accts) {
            save("cal_bd_costaccount", (Long) a[0], "calsystem", sys, "calorg", org, "status", a[1], "enable", true, "accountcosttype", a[2], "booktype", a[3]);
        }
        // Account 12 reaches owner 200 only through its org entry, not through calorg.
        DynamicObject byOrg = bizObj("cal_bd_costaccount", "id", 12L, "status", "C", "enable", true);
        entry(byOrg, "orgentry", "org", owner);
        SaveServiceHelper.save(new DynamicObject[]{byOrg});
    }

    @Test
    void costAccountsOfOwnersAndBillMaps() {
        seedAccounts();
        Map<Long, DynamicObjectCollection> cache = new HashMap<>();
        DynamicObjectCollection accts = SynBizBillHelper.getAllCostAccount(cache, 200);
        List<Long> ids = new ArrayList<>();
        accts.forEach(a -> ids.add(a.getLong("id")));
        // Accounts 13 (status A), 15 (type C) and 16 (group book) are left out.
        assertEquals(List.of(11L, 12L), ids);
        // The cache is keyed by owner, so the second call returns the same collection.
        assertSame(accts, SynBizBillHelper.getAllCostAccount(cache, 200));

        DynamicObject calBill = bizObj("cal_incalbill", "bizbillid", 1001L);
        entry(calBill, "entry", "bizbillentryid", 5L);
        entry(calBill, "entry", "bizbillentryid", 0L);
        // Keys are bizbillid and owner joined by a comma.
        Map<String, List<DynamicObject>> calBills = Map.of("1001,200", List.of(calBill));
        assertEquals(map(11L, new Long[]{1001L}, 12L, new Long[]{1001L}), SynBizBillHelper.getAcctIdBillIdsMap(cache, calBills));
        // Entry id 0 is dropped, so each account gets only entry 5.
        assertEquals(map(11L, new Long[]{5L}, 12L, new Long[]{5L}), SynBizBillHelper.buildAcctIdBillEntryIdsMap(cache, calBills));
        List<DynamicObject> kept = new ArrayList<>(accts);
        // Account 12 is listed without bill 1001 and is removed; account 11, absent from the map,
        // stays.
        SynBizBillHelper.removeNotSyncAcct4Ex(kept, map(12L, new Long[]{1002L}), 1001);
        assertEquals(1, kept.size());
        assertEquals(11L, kept.get(0).getLong("id"));
    }

    @Test
    void extensionPluginsNarrowTheMapsAndClearFields() {
        Map<Long, Set<Long>> in = map(11L, new Long[]{1001L, 1002L}, 12L, new Long[]{1001L});
        // With no plug-in answer, the bill map comes back equal and the entry map comes back
        // empty.
        assertEquals(map(11L, new Long[]{1001L, 1002L}, 12L, new Long[]{1001L}), SynBizBillHelper.getAcctIdBillIdsMap4Ex("im_purinbill", in));
        assertEquals(Map.of(), SynBizBillHelper.getAcctIdBillEntryIdsMap4Ex("im_purinbill", in));
        Ex.gen = map(11L, new Long[]{1001L, 1003L}, 13L, new Long[]{1L});
        Ex.noGen = map(11L, new Long[]{5L}, 12L, new Long[]{});
        // The input is narrowed in place: 11 keeps the common bill 1001, 12 keeps its bills
        // because it is absent from the answer, and 13 is not added.
        assertSame(in, SynBizBillHelper.getAcctIdBillIdsMap4Ex("im_purinbill", in));
        assertEquals(map(11L, new Long[]{1001L}, 12L, new Long[]{1001L}), in);
        // The entry map is the plug-in's answer with the empty set of account 12 dropped.
        assertEquals(map(11L, new Long[]{5L}), SynBizBillHelper.getAcctIdBillEntryIdsMap4Ex("im_purinbill", in));

        // Fields the plug-in marks for account 11; the unknown name nosuch is ignored without an
        // error.
        Ex.noDeal = Map.of(11L, Set.of("remark", "price", "nosuch"));
        DynamicObject entity = CalBillRuleHelperTest.entity("im_purinbill");
        DynamicObject[] recs = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            recs[i] = bizObj("cal_costrecord", "bizentityobject", entity, "costaccount", save("cal_bd_costaccount", 11 + i), "remark", "x");
            entry(recs[i], "entry", "price", d("9"));
        }
        SynBizBillHelper.clearNoDealFields4Ex(Map.of(1001L, Set.of(recs[0], recs[1])));
        // The record of account 11 loses its header remark and its entry price; the record of
        // account 12 keeps both.
        assertEquals("|0", recs[0].getString("remark") + "|" + recs[0].getDynamicObjectCollection("entry").get(0).getBigDecimal("price"));
        assertEquals("x|9", recs[1].getString("remark") + "|" + recs[1].getDynamicObjectCollection("entry").get(0).getBigDecimal("price"));
    }

    @Test
    void profitCentresOfEnabledOwnersNeedACostAccount() {
        // Owner 200 calculates by profit centre.
        save("cal_profitcenterorg", 1, "org", 200L, "enable", true);
        DynamicObject entity = CalBillRuleHelperTest.entity("im_purinbill");
        Map<String, List<DynamicObject>> calBills = new HashMap<>();
        long[][] bills = {{1001, 400}, {1002, 401, 402}};
        for (long[] b : bills) {
            DynamicObject calBill = bizObj("cal_incalbill", "bizentityobject", entity, "bizbillid", b[0], "isvirtualbill", false);
            for (int i = 1; i < b.length; i++) {
                entry(calBill, "entry", "profitcenter", save("bd_profitcenter", b[i], "number", "PC" + b[i]));
            }
            calBills.put(b[0] + ",200", List.of(calBill));
        }
        // 400 has no mapping, 401 is mapped without calculation, 402 with it.
        save("bd_profitcentermapping", 1, "profitcenter", 401L, "cal", false);
        save("bd_profitcentermapping", 2, "profitcenter", 402L, "cal", true);
        Set<Long> pcIds = new HashSet<>();
        Map<Long, SynBillErrInfo> errs = new HashMap<>();
        SynBizBillHelper.checkProfitcenterAccount(pcIds, calBills, errs);
        // Only centres mapped with calculation are collected. Centre 400, with no mapping, still
        // needs an account, while 401 is skipped.
        assertEquals(Set.of(402L), pcIds);
        assertTrue(errs.get(1001L).getErrMsg().startsWith("利润中心“PC400”没有找到可用的成本账簿"));
        assertTrue(errs.get(1002L).getErrMsg().startsWith("利润中心“PC402”没有找到可用的成本账簿"));
        // The link filter names the owner taken from the calBills key.
        assertEquals("{\"calorg\":200}", errs.get(1002L).getLinkInfo().getFilterJson());

        // Account 14 serves profit centres 400 and 402, so the second check raises no error.
        DynamicObject acct = bizObj("cal_bd_costaccount", "id", 14L, "number", "CA14", "status", "C", "enable", true);
        entry(acct, "profitcenterentry", "profitcenter", 400L);
        entry(acct, "profitcenterentry", "profitcenter", 402L);
        SaveServiceHelper.save(new DynamicObject[]{acct});
        errs.clear();
        SynBizBillHelper.checkProfitcenterAccount(pcIds, calBills, errs);
        assertEquals(Map.of(), errs);
        Map<Long, Set<DynamicObject>> byPc = SynBizBillHelper.getAllProfitCenterCostAccount(Set.of(400L, 402L, 403L));
        // Centre 403 has no account and gets no key.
        assertEquals(Set.of(400L, 402L), byPc.keySet());
        assertEquals("CA14", byPc.get(402L).iterator().next().getString("number"));
        assertTrue(SynBizBillHelper.getAllProfitCenterCostAccount(null).isEmpty());
        // An owner that does not calculate to profit centres raises no error.
        save("cal_profitcenterorg", 1, "org", 200L, "enable", false);
        // Account 14 is no longer status C, yet no error appears because the owner's profit-centre
        // calculation is off.
        SaveServiceHelper.save(new DynamicObject[]{bizObj("cal_bd_costaccount", "id", 14L, "status", "A")});
        SynBizBillHelper.checkProfitcenterAccount(pcIds, calBills, errs);
        assertEquals(Map.of(), errs);
    }
}
