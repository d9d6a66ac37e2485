/*
 * Builds a lookup from "calorgId_booktypeId" strings to the adjustment-sum and out-sum key sets of
 * enabled retroactive adjustment rules. Rules are loaded filtered by the given org and book type
 * ids, and each rule's two comma-separated key fields become sets. One map per rule is then stored
 * under every org and book type pair that the rule lists, not only under the requested pairs. When
 * two rules cover the same pair, the rule loaded later replaces the earlier one.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;

public class CalRetroActiveRuleHelper {

    public static Map<String, Map<String, Set<String>>> getRetroActiveRuleMap(Set<Long> mulcalorgs, Set<Long> mulbooktypes) {
        Map<String, Map<String, Set<String>>> retroActiveRuleMap = new HashMap<>();
        String selectProperty = "mulcalorg,mulbooktype,muladjustsumkey,muloutsumkey";
        QFilter qFilter = new QFilter("enable", "=", "1");
        // Null or empty input on either side returns an empty map without querying, so callers get
        // no rules rather than all rules.
        if (mulcalorgs == null || mulcalorgs.isEmpty() || mulbooktypes == null || mulbooktypes.isEmpty()) {
            return retroActiveRuleMap;
        }
        qFilter.and("mulcalorg", "in", mulcalorgs);
        qFilter.and("mulbooktype", "in", mulbooktypes);
        DynamicObject[] rules = BusinessDataServiceHelper.load("cal_retroactive_adju_rule",
                selectProperty, new QFilter[]{qFilter});

        if (rules == null || rules.length <= 0) {
            return retroActiveRuleMap;
        }
        for (DynamicObject rule : rules) {
            // This one map is shared by every key of the rule, so changing it through one key
            // changes it for all of the rule's pairs.
            Map<String, Set<String>> map = new HashMap<>(CommonConstant.INIT_SIZE);
            String muladjustsumkey = rule.getString("muladjustsumkey");
            Set<String> muladjustsumkeySet = new HashSet<>(16);
            if (muladjustsumkey != null && !muladjustsumkey.isEmpty()) {
                // Empty pieces are dropped and duplicates collapse in the set, so "a,,b," gives
                // {a, b}.
                String[] muladjustsumkeys = muladjustsumkey.split(",");
                if (muladjustsumkeys != null && muladjustsumkeys.length > 0) {
                    for (String s : muladjustsumkeys) {
                        if (!StringUtils.isEmpty(s)) {
                            muladjustsumkeySet.add(s);
                        }
                    }
                }
            }
            map.put("muladjustsumkey", muladjustsumkeySet);

            String muloutsumkey = rule.getString("muloutsumkey");
            Set<String> muloutsumkeySet = new HashSet<>(16);
            if (muloutsumkey != null && !StringUtils.isEmpty(muloutsumkey)) {
                String[] muloutsumkeys = muloutsumkey.split(",");
                if (muloutsumkeys != null && muloutsumkeys.length > 0) {
                    for (String s : muloutsumkeys) {
                        if (!StringUtils.isEmpty(s)) {
                            muloutsumkeySet.add(s);
                        }
                    }
                }
            }
            map.put("muloutsumkey", muloutsumkeySet);

            DynamicObjectCollection mulcalorgDys = rule.getDynamicObjectCollection("mulcalorg");
            DynamicObjectCollection mulbooktypeDys = rule.getDynamicObjectCollection("mulbooktype");
            for (DynamicObject mulcalorg : mulcalorgDys) {
                Long calorgId = mulcalorg.getLong("fbasedataid");
                for (DynamicObject mulbooktype : mulbooktypeDys) {
                    Long booktypeId = mulbooktype.getLong("fbasedataid");
                    // Example: org 100 with book type 200 gives the key "100_200", and put
                    // overwrites any earlier rule stored under that pair.
                    String key = calorgId + "_" + booktypeId;
                    retroActiveRuleMap.put(key, map);
                }
            }
        }
        return retroActiveRuleMap;
    }
}
