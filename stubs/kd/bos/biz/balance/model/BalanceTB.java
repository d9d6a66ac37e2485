// Stand-in for the host platform: a balance table's columns from its record in bal_balancetb (number = table entity, entry cols with col and datatype = a BizDataType name).
package kd.bos.biz.balance.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.balance.BizDataType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class BalanceTB {

    private final List<DynamicObject> records;

    private BalanceTB(List<DynamicObject> records) {
        this.records = records;
    }

    public static BalanceTB getBalanceTB(String entity) {
        return new BalanceTB(Query.load("bal_balancetb", new QFilter[]{new QFilter("number", "=", entity)}));
    }

    /** A new set of the columns whose data type is one of those given. */
    public Set<String> getColsByDataType(BizDataType... types) {
        List<String> names = Arrays.stream(types).map(BizDataType::name).toList();
        Set<String> cols = new HashSet<>();
        for (DynamicObject record : records) {
            for (DynamicObject row : record.getDynamicObjectCollection("cols")) {
                if (names.contains(row.getString("datatype"))) {
                    cols.add(row.getString("col"));
                }
            }
        }
        return cols;
    }
}
