// Stand-in for the host platform: a user's org permissions from grant records perm_orggrant (user id, org -> bos_org, app, entity, permitem); an org counts under a view type when its bos_org record has that duty.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewType, String appId, String entityNum, String permItem) {
        QFilter q = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum).and("permitem", "=", permItem);
        return new HasPermOrgResult(OrgUnitServiceHelper.filterOrgDuty(grantedOrgs(q), viewType));
    }

    /** 1 when the user holds the permission on the org under that view type, else 0. */
    public static int checkPermission(Long userId, Long orgId, String viewType, String appId, String entityNum, String permItem) {
        return getAllPermOrgs(userId, viewType, appId, entityNum, permItem).getHasPermOrgs().contains(orgId) ? 1 : 0;
    }

    /** Every org the user holds any grant on, in the order granted. */
    public static HasPermOrgResult getUserHasPermOrgs(Long userId) {
        return new HasPermOrgResult(grantedOrgs(new QFilter("user", "=", userId)));
    }

    private static List<Long> grantedOrgs(QFilter q) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("perm_orggrant", "org", q.toArray())) {
            Long org = grant.getLong("org");
            if (org != 0L && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
