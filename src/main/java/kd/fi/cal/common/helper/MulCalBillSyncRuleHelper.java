/*
 * Works out which bill-sync rules each business bill satisfies and removes pending accounting
 * bills whose source bill satisfies more than one rule, reporting each one as an error.
 * getBillIdRuleIdMap runs one query per in/out rule of the entity, restricted to the given bill
 * ids and with any bill-status condition turned into an always-true one, then merges the rows into
 * a bill-id to rule-ids map. removeMulRuleCalBill calls it for the flagged bills, looks up bill
 * numbers and rule numbers in bulk, and builds one localized error per removed entry.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.constant.SynBillStatusConstant;
import kd.fi.cal.common.model.CalBillRule;
import kd.fi.cal.common.model.LogLinkInfo;
import kd.fi.cal.common.model.SynBillErrInfo;

public class MulCalBillSyncRuleHelper{

    /**
     * 获取单据满足的同步规则
     * @param bizBillIds 业务单据IDS
     * @return 满足的同步规则
     */
    public Map<Long, Set<Long>> getBillIdRuleIdMap(String entity, Set<Long> bizBillIds){
        Map<Long, Set<Long>> billIdRuleIdsMap = new HashMap<>(CommonConstant.INIT_SIZE);
        CalBillRuleHelper calBillRuleHelper = new CalBillRuleHelper();
        // Rules are loaded for this single entity only, so both rule maps hold at most this
        // entity's key; a missing key becomes an empty list so the loops below need no null
        // checks.
        calBillRuleHelper.loadRulesByBills(new HashSet<>(Collections.singletonList(entity)));
        Map<String, List<CalBillRule>> inCalBillRuleMap = calBillRuleHelper.getInCalBillRuleMap();
        List<CalBillRule> inCalBillRules = inCalBillRuleMap.get(entity);
        inCalBillRules = inCalBillRules == null ? new ArrayList<>(0) : inCalBillRules;
        Map<String, List<CalBillRule>> outCalBillRuleMap = calBillRuleHelper.getOutCalBillRuleMap();
        List<CalBillRule> outCalBillRules = outCalBillRuleMap.get(entity);
        outCalBillRules = outCalBillRules == null ? new ArrayList<>(0) : outCalBillRules;
        // In and out rules are treated alike from here on; a bill satisfying one of each still
        // ends up with two rule ids.
        inCalBillRules.addAll(outCalBillRules);

        // 找规则
        String selFormat = "id,%s as ruleid";
        // Both columns are declared Long so rows from every rule's query share one schema and can
        // be combined into one data set.
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("id", DataType.LongType), new Field("ruleid", DataType.LongType)});
        List<Input> inputs = new ArrayList<>(16);
        for (CalBillRule calBillRule : inCalBillRules) {
            List<QFilter> billFilters = calBillRule.getBillFilters();
            // Only the first filter of the rule (and the filters nested in it) is checked for a
            // status condition; later filters in the list are left as they are.
            QFilter ruleFilter = billFilters.isEmpty() ? null : billFilters.get(0);
            String billStatusField = "billstatus";
            // 跳过规则里单据状态过滤条件
            skipStatusFilter(ruleFilter, billStatusField);
            // Limits each rule's query to the bills being checked, so the result never contains
            // bills outside bizBillIds.
            billFilters.add(new QFilter("id", "in", bizBillIds));
            // The rule id is placed in the select list as a constant, so each returned row reads
            // as "bill id satisfies this rule id".
            OrmInput input = new OrmInput(this.getClass().getName(), calBillRule.getEntity(), String.format(selFormat, calBillRule.getRuleId()), billFilters.toArray(new QFilter[0]), rowMeta);
            inputs.add(input);
        }
        // With no rules there is nothing to query, and the empty map is returned.
        if (inputs.isEmpty()) {
             return billIdRuleIdsMap;
        }

        // All rule queries are combined into one data set; e.g. rule 7 matching bills 1 and 2 plus
        // rule 9 matching bill 1 gives rows (1,7), (2,7), (1,9).
        DataSet billIdRuleIdDs = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
        for (Row row : billIdRuleIdDs) {
            // Continuing the example, grouping by bill id gives {1: {7, 9}, 2: {7}}; a bill
            // matching no rule gets no key at all.
            Set<Long> ruleIds = billIdRuleIdsMap.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(16));
            ruleIds.add(row.getLong("ruleid"));
       }
        // The data set is closed only after it has been fully iterated.
        billIdRuleIdDs.close();

        return billIdRuleIdsMap;
    }


    /**
     * Rewrites, in place, every condition on billStatusField found at the top of ruleFilter or
     * among its nests into the constant condition 1 = 1, so bills match the rule whatever their
     * status; a null filter is ignored.
     */
    public void skipStatusFilter(QFilter ruleFilter, String billStatusField) {
        if (ruleFilter != null) {
            if(billStatusField.equals(ruleFilter.getProperty())) {
                ruleFilter.__setProperty("1");
                ruleFilter.__setCP("=");
                ruleFilter.__setValue(1);
            }

            // Nested conditions (joined with and/or) are checked as well, because the status
            // condition need not be the top-level one.
            List<QFilter.QFilterNest> nests = ruleFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter curFilter = nest.getFilter();
                if(billStatusField.equals(curFilter.getProperty())) {
                    curFilter.__setProperty("1");
                    curFilter.__setCP("=");
                    curFilter.__setValue(1);
                }
            }
        }
    }

    /**
     * 移除那些匹配多条规则的核算单，并返回这些业务单据的错误信息
     * mulRuleBillIds 匹配多条规则的业务单据
     * ownerBillIdCalBillMap 要生成的核算单
     * entity 业务单据实体标识
     */
    public Map<Long, SynBillErrInfo> removeMulRuleCalBill(Set<Long> mulRuleBillIds, Map<String, DynamicObject> ownerBillIdCalBillMap,String entity) {
        // Error map keyed by business bill id, returned to the caller; entries removed from
        // ownerBillIdCalBillMap get one entry here.
        Map<Long, SynBillErrInfo> billIdErrMap = new HashMap<>(32);
        Iterator<Map.Entry<String, DynamicObject>> iterator = ownerBillIdCalBillMap.entrySet().iterator();
        // Template arguments: %1$s entity display name, %2$s bill number, %3$s the ";"-joined rule
        // numbers.
        String mulRuleMsgTemplate = ResManager.loadKDString("%1$s%2$s存在多个同步规则同时满足条件，系统无法确定使用哪个规则。请到“财务云>存货核算>基础配置>核算单同步配置”菜单下检查单据的过滤条件设置并调整过滤条件确保只有1条规则满足条件后再重新执行同步。重复的编码规则如下：%3$s",
                "MulRuleHelper_0", "fi-cal-common", new Object[0]);
        String bizEntityDisplayName = MetadataServiceHelper.getDataEntityType(entity).getDisplayName().getLocaleValue();
        Map<Long, String> billNoMap = new HashMap<>(CommonConstant.INIT_SIZE);
        // Bill numbers are fetched in one query; an empty set skips the query and leaves every
        // bill number blank.
        if (!mulRuleBillIds.isEmpty()) {
            DynamicObjectCollection billNos = QueryServiceHelper.query(entity, "id,billno", new QFilter[]{new QFilter("id", "in", mulRuleBillIds)});
            for (DynamicObject bn : billNos) {
                billNoMap.put(bn.getLong("id"), bn.getString("billno"));
            }
        }
        // 要输出满足的所有规则给用户，批量查询避免在循环里查DB
        Map<Long, Set<Long>> billIdRuleIdsMap = new MulCalBillSyncRuleHelper().getBillIdRuleIdMap(entity, mulRuleBillIds);
        Map<Long, String> ruleNumberMap = new HashMap<>(CommonConstant.INIT_SIZE);
        Set<Long> allRuleIds = new HashSet<>(16);
        // Rule ids from all bills are gathered so their numbers can be read in a single query
        // instead of once per bill.
        for (Set<Long> rids : billIdRuleIdsMap.values()) {
            allRuleIds.addAll(rids);
        }
        if (!allRuleIds.isEmpty()) {
            DynamicObjectCollection ruleObjs = QueryServiceHelper.query("cal_calbillrule", "id,number", new QFilter[]{new QFilter("id", "in", allRuleIds)});
            for (DynamicObject ro : ruleObjs) {
                ruleNumberMap.put(ro.getLong("id"), ro.getString("number"));
            }
        }
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject> ownerBillIdCalBillEntry = iterator.next();
            String key = ownerBillIdCalBillEntry.getKey();
            // Keys begin with the business bill id before the first comma, e.g. "1001,3" gives
            // 1001; a key that is not numeric there throws NumberFormatException.
            long billId = Long.parseLong(key.split(",")[0]);
            if (mulRuleBillIds.contains(billId)) {
                // 匹配多条规则
                String billNo = billNoMap.getOrDefault(billId, "");
                // A flagged bill that no longer matches any rule still gets an error, only with an
                // empty rule list.
                Set<Long> ruleIds = billIdRuleIdsMap.getOrDefault(billId,Collections.emptySet());
                List<String> ruleNumbers = new ArrayList<>(ruleIds.size());
                for (Long ruleId : ruleIds) {
                    // A rule id whose number was not found is shown as the id itself.
                    ruleNumbers.add(ruleNumberMap.getOrDefault(ruleId, String.valueOf(ruleId)));
                }
                String ruleNumberStr = String.join(";", ruleNumbers);
                String mulRuleMsg = String.format(mulRuleMsgTemplate, bizEntityDisplayName, billNo, ruleNumberStr);
                // The link points the user to the sync-rule list, with the business entity passed
                // as the source-bill parameter.
                LogLinkInfo linkInfo = new LogLinkInfo("cal_calbillrule", "cal", "list", "{\"sourcebill\":\"" + entity + "\"}");
                billIdErrMap.put(billId, new SynBillErrInfo(SynBillStatusConstant.BIZFAIL, mulRuleMsg, linkInfo));
                // Removes the entry from the caller's map, so after this call it holds only
                // accounting bills from single-rule bills.
                iterator.remove();
            }
        }
        return billIdErrMap;
    }
}
