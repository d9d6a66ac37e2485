// Stand-in for the host platform: the profit-centre service; answers from profit-centre records (bd_profitcenter, its group in reference field "group").
package kd.bos.standin.service;

import java.util.HashSet;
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
}
