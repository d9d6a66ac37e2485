// Stand-in for the host platform: the cost-element app's material sub-element service; answers from cad_subelement_material records (createorg, material, subelement) and the sub-element's element in cad_elementdetail.
package kd.bos.standin.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SubElementAndMatService {

    /** Material id to {element id, sub-element id} for the given materials that the org has a sub-element for. */
    public static Map<Long, Long[]> getSubElementByOrg(Long calOrgId, Set<Long> materialIds, Date date, Boolean enable) {
        Map<Long, Long[]> out = new HashMap<>();
        QFilter filter = new QFilter("createorg", "=", calOrgId).and("material", "in", materialIds);
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement_material", "material,subelement", filter.toArray())) {
            DynamicObject detail = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                    new QFilter("subelement", "=", row.getLong("subelement")).toArray());
            out.put(row.getLong("material"), new Long[] {detail == null ? 0L : detail.getLong("element"), row.getLong("subelement")});
        }
        return out;
    }
}
