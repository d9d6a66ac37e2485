// Stand-in for the host platform: org duties, relations and companies from records in the store: bos_org (company -> bos_org; entry duty[viewtype], e.g. "10" accounting org, "05" inventory org, "12" cost centre) and bos_org_relation (fromviewtype, fromorg -> bos_org, toviewtype, toorg -> bos_org).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The orgs of toViewType related from the org, in the order the relations were saved. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        return relatedOrgs(fromViewType, toViewType, "fromorg", orgId, "toorg");
    }

    /** The orgs of fromViewType related to the org. */
    public static List<Long> getFromOrgs(String toViewType, Long toOrgId, String fromViewType) {
        return relatedOrgs(fromViewType, toViewType, "toorg", toOrgId, "fromorg");
    }

    private static List<Long> relatedOrgs(String fromViewType, String toViewType, String side, Long orgId, String otherSide) {
        QFilter q = new QFilter("fromviewtype", "=", fromViewType).and("toviewtype", "=", toViewType).and(side, "=", orgId);
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_relation", otherSide, q.toArray())) {
            Long other = row.getLong(otherSide);
            if (other != 0L && !other.equals(orgId) && !orgs.contains(other)) {
                orgs.add(other);
            }
        }
        return orgs;
    }

    public static boolean checkOrgFunction(Long orgId, String viewType) {
        return QueryServiceHelper.exists("bos_org", new QFilter("id", "=", orgId).and("duty.viewtype", "=", viewType).toArray());
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewType) {
        List<Long> orgs = new ArrayList<>();
        for (Long orgId : orgIds) {
            if (checkOrgFunction(orgId, viewType)) {
                orgs.add(orgId);
            }
        }
        return orgs;
    }

    /** The org's company ("id"), empty when the org has none; the two flags change nothing here. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean flag1, boolean flag2) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "company", new QFilter("id", "=", orgId).toArray());
        if (org != null && org.getLong("company") != 0L) {
            company.put("id", org.getLong("company"));
        }
        return company;
    }

    /** For each org given: the related orgs (the org itself first when asked) mapped to their "id". */
    public static Map<Long, Map<Long, Map<String, Object>>> getMultiOrgRelation(OrgRelationParam param) {
        Map<Long, Map<Long, Map<String, Object>>> relations = new LinkedHashMap<>();
        for (Long orgId : param.getOrgIds()) {
            List<Long> orgs = new ArrayList<>();
            if (param.isIncludeSelf()) {
                orgs.add(orgId);
            }
            orgs.addAll("toorg".equals(param.getDirectViewType()) ? getAllToOrg(param.getFromViewType(), param.getToViewType(), orgId)
                    : getFromOrgs(param.getToViewType(), orgId, param.getFromViewType()));
            Map<Long, Map<String, Object>> related = new LinkedHashMap<>();
            for (Long org : orgs) {
                Map<String, Object> info = new HashMap<>();
                info.put("id", org);
                related.put(org, info);
            }
            relations.put(orgId, related);
        }
        return relations;
    }
}
