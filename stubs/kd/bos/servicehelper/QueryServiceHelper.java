// Stand-in for the host platform: ORM queries on the stand-in store, answered as flat rows or DataSets.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemDataSet;
import kd.bos.standin.Query;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Query.Result result = Query.run(entity, fields, filters, orderBy, top);
        EntityType rowType = new EntityType(entity, null);
        for (int i = 0; i < result.columns.length; i++) {
            rowType.addProperty(new DynamicProperty(result.columns[i], result.types[i]));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] values : result.rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.getValues().put(result.columns[i].toLowerCase(java.util.Locale.ROOT), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.load(entity, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Query.Result result = Query.run(entity, fields, filters, orderBy, top);
        List<Field> meta = new ArrayList<>();
        for (int i = 0; i < result.columns.length; i++) {
            meta.add(new Field(result.columns[i], DataType.of(result.types[i])));
        }
        return new MemDataSet(new RowMeta(meta.toArray(new Field[0])), result.rows);
    }
}
