// Stand-in for the host platform: keeps one copy of the data that a mapped table and an entity (or entry) share: before SQL runs the store's rows are written to the table; after SQL writes, the table's rows are read back into the store.
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

final class OneCopy {

    /** A table and the entity path ("entity", "entity.entry" or "entity.entry.subentry") behind it. */
    private static final class Pair {
        final String table;
        final String[] path;
        final String pkColumn;
        final Map<String, Boolean> columns;

        Pair(String table, String[] path, String pkColumn, Map<String, Boolean> columns) {
            this.table = table;
            this.path = path;
            this.pkColumn = pkColumn;
            this.columns = columns;
        }

        /** The column holding the parent row's id: the header's fid, an entry's fentryid. */
        String parentColumn() {
            return path.length == 2 ? "fid" : path.length == 3 ? "fentryid" : null;
        }
    }

    private static List<Pair> pairs;

    private OneCopy() {
    }

    private static synchronized List<Pair> pairs(Connection conn) throws SQLException {
        if (pairs == null) {
            List<Pair> found = new ArrayList<>();
            DatabaseMetaData md = conn.getMetaData();
            for (Map.Entry<String, String> e : TableMap.all().entrySet()) {
                Map<String, Boolean> columns = new LinkedHashMap<>();
                try (ResultSet rs = md.getColumns(null, null, e.getValue(), null)) {
                    while (rs.next()) {
                        String type = rs.getString("TYPE_NAME").toUpperCase();
                        columns.put(rs.getString("COLUMN_NAME").toLowerCase(), type.contains("CHAR"));
                    }
                }
                String pk = null;
                try (ResultSet rs = md.getPrimaryKeys(null, null, e.getValue())) {
                    if (rs.next()) {
                        pk = rs.getString("COLUMN_NAME").toLowerCase();
                    }
                }
                if (!columns.isEmpty() && pk != null) {
                    found.add(new Pair(e.getValue(), e.getKey().split("\\."), pk, columns));
                }
            }
            pairs = found;
        }
        return pairs;
    }

    /** Writes the store's rows of every pair into its table. */
    static void toTables(Connection conn) throws SQLException {
        for (Pair pair : pairs(conn)) {
            try (Statement st = conn.createStatement()) {
                st.execute("DELETE FROM " + pair.table);
            }
            for (DynamicObject header : Store.all(pair.path[0])) {
                for (DynamicObject[] row : rows(header, pair.path)) {
                    insert(conn, pair, row[0], row[1]);
                }
            }
        }
    }

    private static void insert(Connection conn, Pair pair, DynamicObject parent, DynamicObject row) throws SQLException {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Boolean> col : pair.columns.entrySet()) {
            String c = col.getKey();
            Object v;
            if (c.equals(pair.pkColumn)) {
                v = row.getPkValue();
            } else if (c.equals(pair.parentColumn())) {
                v = parent.getPkValue();
            } else {
                String key = field(row, c);
                v = key == null ? null : Values.plain(row.get(key));
            }
            if (v instanceof Boolean && col.getValue()) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            }
            if (v != null) {
                names.add(c);
                values.add(v);
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(pair.table).append('(').append(String.join(",", names)).append(") VALUES (");
        for (int i = 0; i < names.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        try (PreparedStatement ps = conn.prepareStatement(sql.append(')').toString())) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
        }
    }

    /** Reads every pair's table back into the store: rows are updated, added and removed to match. */
    static void fromTables(Connection conn) throws SQLException {
        for (Pair pair : pairs(conn)) {
            Map<Object, Map<String, Object>> tableRows = new LinkedHashMap<>();
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + pair.table)) {
                while (rs.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (String c : pair.columns.keySet()) {
                        values.put(c, rs.getObject(c));
                    }
                    tableRows.put(Values.normalizeId(values.get(pair.pkColumn)), values);
                }
            }
            if (pair.path.length == 1) {
                readHeaders(pair, tableRows);
            } else {
                readRows(pair, tableRows);
            }
        }
    }

    private static void readHeaders(Pair pair, Map<Object, Map<String, Object>> tableRows) {
        String entity = pair.path[0];
        for (DynamicObject header : Store.all(entity)) {
            Map<String, Object> values = tableRows.remove(Values.normalizeId(header.getPkValue()));
            if (values == null) {
                Store.delete(entity, header.getPkValue());
            } else {
                setValues(pair, header, values);
                Store.save(header);
            }
        }
        for (Map<String, Object> values : tableRows.values()) {
            DynamicObject header = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            header.set("id", values.get(pair.pkColumn));
            setValues(pair, header, values);
            Store.save(header);
        }
    }

    private static void readRows(Pair pair, Map<Object, Map<String, Object>> tableRows) {
        String parentColumn = pair.parentColumn();
        for (DynamicObject header : Store.all(pair.path[0])) {
            boolean changed = false;
            for (DynamicObject owner : owners(header, pair.path)) {
                DynamicObjectCollection rows = owner.getDynamicObjectCollection(pair.path[pair.path.length - 1]);
                for (Iterator<DynamicObject> it = rows.iterator(); it.hasNext();) {
                    DynamicObject row = it.next();
                    Map<String, Object> values = tableRows.remove(Values.normalizeId(row.getPkValue()));
                    if (values == null) {
                        it.remove();
                    } else {
                        setValues(pair, row, values);
                    }
                    changed = true;
                }
                Object ownerId = Values.normalizeId(owner.getPkValue());
                for (Iterator<Map<String, Object>> it = tableRows.values().iterator(); it.hasNext();) {
                    Map<String, Object> values = it.next();
                    if (ownerId != null && ownerId.equals(Values.normalizeId(values.get(parentColumn)))) {
                        DynamicObject row = rows.addNew();
                        row.set("id", values.get(pair.pkColumn));
                        setValues(pair, row, values);
                        it.remove();
                        changed = true;
                    }
                }
            }
            if (changed) {
                Store.save(header);
            }
        }
    }

    private static void setValues(Pair pair, DynamicObject row, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String c = e.getKey();
            if (c.equals(pair.pkColumn) || c.equals(pair.parentColumn())) {
                continue;
            }
            String key = field(row, c);
            if (key == null && e.getValue() != null) {
                // Not known to the type yet: f + key + id names a reference, but fentryid is the entry's id.
                key = c.endsWith("id") && !"fentryid".equals(c) ? c.substring(1, c.length() - 2) : c.substring(1);
            }
            if (key != null && !(row.getDataEntityType().getProperty(key) != null
                    && row.getDataEntityType().getProperty(key).getItemType() != null)) {
                row.set(key, e.getValue());
            }
        }
    }

    /** The field a column holds: f + key, or f + key + id for a reference; null when the type has neither. */
    private static String field(DynamicObject row, String column) {
        String key = column.substring(1);
        DynamicProperty p = row.getDataEntityType().getProperty(key);
        if (p != null) {
            return p.getItemType() == null ? key : null;
        }
        if (column.endsWith("id") && row.getDataEntityType().getProperty(key.substring(0, key.length() - 2)) != null) {
            return key.substring(0, key.length() - 2);
        }
        return null;
    }

    /** {parent, row} for every row at the path under a header (the header itself for a header path). */
    private static List<DynamicObject[]> rows(DynamicObject header, String[] path) {
        List<DynamicObject[]> out = new ArrayList<>();
        if (path.length == 1) {
            out.add(new DynamicObject[] {null, header});
            return out;
        }
        for (DynamicObject owner : owners(header, path)) {
            for (DynamicObject row : owner.getDynamicObjectCollection(path[path.length - 1])) {
                out.add(new DynamicObject[] {owner, row});
            }
        }
        return out;
    }

    /** The objects that hold the path's last collection: the header, or each row of the entries above. */
    private static List<DynamicObject> owners(DynamicObject header, String[] path) {
        List<DynamicObject> owners = new ArrayList<>();
        owners.add(header);
        for (int level = 1; level < path.length - 1; level++) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject owner : owners) {
                next.addAll(owner.getDynamicObjectCollection(path[level]));
            }
            owners = next;
        }
        return owners;
    }
}
