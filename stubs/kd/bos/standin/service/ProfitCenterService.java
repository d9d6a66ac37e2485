// Stand-in for the host platform: the profit-centre service; answers from profit-centre records (bd_profitcenter, its group in reference field "group") and from the orgs that calculate to profit centres (cal_profitcenterorg: org, enable).
package kd.bos.standin.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProfitCenterService {

    /** The ids of the profit centres that belong to one of the given groups. */
    public static Set<Long> getProfitCenterIdsByGroup(Set<Long> groupIds) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_profitcenter", "id",
                new QFilter("group", "in", groupIds).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Each given org → whether it calculates to profit centres (an enabled cal_profitcenterorg record). */
    public static Map<Long, Boolean> batchEnableCalProfitCenter(List<Long> orgIds) {
        Map<Long, Boolean> enabled = new HashMap<>();
        for (Long orgId : orgIds) {
            enabled.put(orgId, false);
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_profitcenterorg", "org",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("enable", "=", Boolean.TRUE)})) {
            enabled.put(row.getLong("org"), true);
        }
        return enabled;
    }
}
