/*
 * Finds the cost type in force for each bill on its date, and loads number and name for given cost
 * type ids. getCostTypeByBillAndBookDate gathers every storage org and accounting org id from the
 * bills for one ParamsHelper query. For each bill it then tries the storage orgs and falls back to
 * the accounting org, and getEffectCostType picks the record effective on the chosen date.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;

/**
 * 成本类型帮助类：按成本账簿、核算组织、库存组织取日期内生效的成本类型（cal_bd_costtypeorg），成本类型资料取自 cal_bd_costtype
 */
public class CostTypeHelper {

    /**
     * 单据在其日期生效的成本类型
     * @param bills 单据
     * @param fields 单据上的字段：业务日期、成本账簿、核算组织、库存组织（单据头或分录）、记账日期
     * @param mode 1 按记账日期，其他按业务日期
     * @return key 单据id，value 成本类型id；取不到成本类型的单据不在其中
     */
    public static Map<Long, Long> getCostTypeByBillAndBookDate(DynamicObject[] bills, String[] fields, int mode) {
        Map<Long, Long> result = new HashMap<>(CommonConstant.INIT_SIZE);
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            // Storage org ids and accounting org ids share one set, so a single query covers both
            // kinds.
            orgIds.addAll(getStorageOrgIds(bill, fields[3]));
            orgIds.add(bill.getLong(fields[2] + "_id"));
        }
        // Looked up below by costAccountId@orgId, so a hit needs the map keyed that way.
        Map<String, Set<DynamicObject>> costTypeOrgMap = ParamsHelper.getCostTypeByOrg(orgIds);
        for (DynamicObject bill : bills) {
            // Example: with mode 1 the date comes from fields[4], the booking date. Any other mode
            // uses fields[0], the business date.
            Date date = bill.getDate(mode == 1 ? fields[4] : fields[0]);
            String acctKey = bill.getLong(fields[1] + "_id") + "@";
            // 库存组织上的成本类型优先，其次取核算组织上的
            Long costTypeId = null;
            // With several entry storage orgs, the first one in the set's iteration order that has
            // an effective type wins.
            for (Long storageOrgId : getStorageOrgIds(bill, fields[3])) {
                costTypeId = getEffectCostType(costTypeOrgMap.get(acctKey + storageOrgId), date);
                if (costTypeId != null) {
                    break;
                }
            }
            if (costTypeId == null) {
                costTypeId = getEffectCostType(costTypeOrgMap.get(acctKey + bill.getLong(fields[2] + "_id")), date);
            }
            if (costTypeId != null) {
                result.put(bill.getLong("id"), costTypeId);
            }
        }
        return result;
    }

    /**
     * 成本类型资料（number、name）
     * @param costTypeIds 成本类型id
     * @return key 成本类型id
     */
    public static Map<Long, DynamicObject> getCostTypeInfos(Set<Long> costTypeIds) {
        Map<Long, DynamicObject> result = new HashMap<>(CommonConstant.INIT_SIZE);
        // Null or empty input returns an empty map without querying.
        if (costTypeIds == null || costTypeIds.isEmpty()) {
            return result;
        }
        for (DynamicObject costType : QueryServiceHelper.query("cal_bd_costtype", "id,number,name",
                new QFilter[]{new QFilter("id", "in", costTypeIds)})) {
            result.put(costType.getLong("id"), costType);
        }
        return result;
    }

    /**
     * 库存组织取单据头，单据头没有时取各分录的
     */
    private static Set<Long> getStorageOrgIds(DynamicObject bill, String storageOrgField) {
        Set<Long> storageOrgIds = new HashSet<>(4);
        // An id of 0 means the field is unset. Only then are the entries of entryentity read, and
        // the final remove drops any remaining 0. Example: header 0 and entries 11, 0, 12 give
        // {11, 12}.
        storageOrgIds.add(bill.getLong(storageOrgField + "_id"));
        if (storageOrgIds.contains(0L)) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                storageOrgIds.add(entry.getLong(storageOrgField + "_id"));
            }
        }
        storageOrgIds.remove(0L);
        return storageOrgIds;
    }

    /**
     * 生效日期不晚于该日期且失效日期晚于该日期（为空时不失效）的成本类型，多条时取生效日期最晚的
     */
    private static Long getEffectCostType(Set<DynamicObject> costTypeOrgs, Date date) {
        if (costTypeOrgs == null || date == null) {
            return null;
        }
        DynamicObject effect = null;
        // The earliest possible Date, so a null effectdate always counts as already effective.
        Date lastEffectDate = new Date(Long.MIN_VALUE);
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            Date effectDate = costTypeOrg.getDate("effectdate") == null ? new Date(Long.MIN_VALUE) : costTypeOrg.getDate("effectdate");
            Date invalidDate = costTypeOrg.getDate("invaliddate");
            // Both comparisons are strict, so an invalid date equal to the bill date excludes the
            // row, and of two rows with equal effective dates the first one met is kept. Example:
            // rows effective from day 1 and day 10, neither invalid, asked about day 15, give the
            // day-10 row.
            if (!effectDate.after(date) && (invalidDate == null || invalidDate.after(date))
                    && (effect == null || effectDate.after(lastEffectDate))) {
                effect = costTypeOrg;
                lastEffectDate = effectDate;
            }
        }
        return effect == null ? null : effect.getLong("costtype.id");
    }
}
