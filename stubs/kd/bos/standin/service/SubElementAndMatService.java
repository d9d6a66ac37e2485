// Stand-in for the host platform: the material cost-element service; answers from records of material sub-elements per org (cad_subelement_material: org, material, subelement) and element details (cad_elementdetail: element, subelement).
package kd.bos.standin.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SubElementAndMatService {

    /** Material id to [element id, sub-element id] for the materials the org has a sub-element set for; others are left out. */
    public static Map<Long, Long[]> getSubElementByOrg(Long org, Set<Long> materials, Date date, Boolean flag) {
        Map<Long, Long[]> out = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement_material", "material,subelement",
                new QFilter("org", "=", org).and("material", "in", materials).toArray())) {
            long sub = row.getLong("subelement");
            DynamicObject detail = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter("subelement", "=", sub).toArray());
            out.put(row.getLong("material"), new Long[] {detail == null ? 0L : detail.getLong("element"), sub});
        }
        return out;
    }
}
