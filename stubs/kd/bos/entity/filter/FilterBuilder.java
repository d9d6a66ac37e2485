// Stand-in for the host platform: builds the QFilter of a FilterCondition; a field key becomes its path in the entity (entry keys first), rows fold left by their logic.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        for (FilterCondition.Row row : condition.rows) {
            QFilter q = new QFilter(path(row.field), row.op, row.value);
            if (filter == null) {
                filter = q;
            } else if ("or".equalsIgnoreCase(row.logic)) {
                filter.or(q);
            } else {
                filter.and(q);
            }
        }
    }

    /** The built filter; null when the condition has no rows. */
    public QFilter getQFilter() {
        return filter;
    }

    private String path(String field) {
        IDataEntityProperty prop = type.findProperty(field.split("\\.")[0]);
        IDataEntityType parent = prop == null ? null : prop.getParent();
        for (; parent instanceof EntryType; parent = parent.getParent()) {
            field = parent.getName() + "." + field;
        }
        return field;
    }
}
