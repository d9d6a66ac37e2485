// Stand-in for the host platform: the fields of an enabled balance model by business type, from bal_balancemodel (number = model entity, enable, entry cols with col and datatype = a BizDataType name).
package kd.bos.servicehelper.balance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.balance.BizDataType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class BalanceServiceHelper {

    /** For each type asked for, the set of model fields of that type (empty when none). */
    public static Map<BizDataType, Set<String>> loadBizData(String modelEntity, Set<BizDataType> types) {
        Map<BizDataType, Set<String>> fields = new HashMap<>();
        for (BizDataType type : types) {
            fields.put(type, new HashSet<>());
        }
        for (DynamicObject model : Query.load("bal_balancemodel", new QFilter[]{new QFilter("number", "=", modelEntity),
                new QFilter("enable", "=", Boolean.TRUE)})) {
            for (DynamicObject row : model.getDynamicObjectCollection("cols")) {
                for (Map.Entry<BizDataType, Set<String>> e : fields.entrySet()) {
                    if (e.getKey().name().equals(row.getString("datatype"))) {
                        e.getValue().add(row.getString("col"));
                    }
                }
            }
        }
        return fields;
    }
}
