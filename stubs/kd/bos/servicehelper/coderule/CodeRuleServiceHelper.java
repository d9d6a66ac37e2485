// Stand-in for the host platform: bill numbers from code rules kept as records (bos_coderule: bizobject = entity number, prefix, length of the serial, counter = last serial given).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    /** The entity's next number: prefix + the counter plus one, zero-padded to the length; null when the entity has no rule. */
    public static synchronized String getNumber(String entity, DynamicObject bill, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", new QFilter("bizobject", "=", entity).toArray());
        if (rule == null) {
            return null;
        }
        int serial = rule.getInt("counter") + 1;
        rule.set("counter", serial);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule.getString("prefix") + String.format("%0" + Math.max(1, rule.getInt("length")) + "d", serial);
    }
}
