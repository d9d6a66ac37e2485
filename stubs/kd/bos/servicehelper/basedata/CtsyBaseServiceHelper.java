// Stand-in for the host platform: the tenant of each org, from enabled ctsy_tenant records (tenantid, entry orgentry with org and accountid).
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class CtsyBaseServiceHelper {

    public static Map<Long, CtsyTenant> getCtsyTenant(List<Long> orgIds) {
        Map<Long, CtsyTenant> tenants = new HashMap<>();
        for (DynamicObject tenant : Query.load("ctsy_tenant", new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)})) {
            for (DynamicObject row : tenant.getDynamicObjectCollection("orgentry")) {
                if (orgIds.contains(row.getLong("org"))) {
                    tenants.put(row.getLong("org"), new CtsyTenant(tenant.getString("tenantid"), row.getLong("accountid")));
                }
            }
        }
        return tenants;
    }
}
