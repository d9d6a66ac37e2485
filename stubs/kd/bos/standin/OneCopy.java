// Stand-in for the host platform: keeps one copy of the data that a mapped table and the entities (or entries) behind it share: before SQL runs the store's rows are written to the table; after SQL writes, the table's rows are read back into the store; a save on one side of a table that stands behind several entities reaches the others.
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Mirrors records between the store and the SQL tables mapped to entity paths. toTables empties
 * each mapped table and refills it from the store, while fromTables reads every table back and
 * updates, adds or drops headers and entry rows to match. written replays one saved or deleted
 * record into each table that entity uses. The table list is built once from the connection's
 * metadata and kept for the class's life, keeping only tables that have columns and a primary key.
 * Columns map to fields as f plus key, or f plus key plus id for a reference. Entry rows carry
 * their parent's id in fid, sub-entry rows in fentryid, and a sub-entry collection goes into a
 * text column as a JSON array. When one table backs several entities, the saving entity's rows are
 * merged last so they overwrite equal keys. Ids it no longer has are deleted, and the other
 * entities then reread the table.
 */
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
        Set<String> done = new HashSet<>();
        for (Pair pair : pairs(conn)) {
            if (done.add(pair.table)) {
                rewrite(conn, pair.table, null);
            }
        }
    }

    /** Rewrites a table from the store's rows of every pair behind it; the rows of the entity given are written last. */
    private static void rewrite(Connection conn, String table, String last) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute("DELETE FROM " + table);
        }
        List<Pair> onTable = new ArrayList<>();
        for (Pair pair : pairs) {
            if (pair.table.equals(table)) {
                onTable.add(pair.path[0].equals(last) ? onTable.size() : 0, pair);
            }
        }
        for (Pair pair : onTable) {
            for (DynamicObject header : Store.all(pair.path[0])) {
                for (DynamicObject[] row : rows(header, pair.path)) {
                    insert(conn, pair, row[0], row[1]);
                }
            }
        }
    }

    /** Whether a table that stands behind another entity too stands behind one of this entity's paths. */
    static boolean shares(String entity) {
        Map<String, String> all = TableMap.all();
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (e.getKey().split("\\.")[0].equals(entity) && all.values().stream().filter(e.getValue()::equals).count() > 1) {
                return true;
            }
        }
        return false;
    }

    /** After a record was saved (after) or deleted (after null): each table it shares takes its rows, and the other paths read the table back. */
    static void written(Connection conn, String entity, DynamicObject before, DynamicObject after) throws SQLException {
        Set<String> tables = new HashSet<>();
        Set<Object> removed = new HashSet<>();
        for (Pair pair : pairs(conn)) {
            if (pair.path[0].equals(entity) && tables.add(pair.table)) {
                removed.clear();
                for (DynamicObject[] row : before == null ? List.<DynamicObject[]>of() : rows(before, pair.path)) {
                    removed.add(Values.normalizeId(row[1].getPkValue()));
                }
                for (DynamicObject[] row : after == null ? List.<DynamicObject[]>of() : rows(after, pair.path)) {
                    removed.remove(Values.normalizeId(row[1].getPkValue()));
                }
                rewrite(conn, pair.table, entity);
                for (Object id : removed) {
                    try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + pair.table + " WHERE " + pair.pkColumn + " = ?")) {
                        ps.setObject(1, id);
                        ps.executeUpdate();
                    }
                }
                for (Pair other : pairs) {
                    if (other.table.equals(pair.table) && !other.path[0].equals(entity)) {
                        read(conn, other);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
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
                if (v instanceof Collection) {
                    v = col.getValue() ? json((Collection<DynamicObject>) v) : null;
                }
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
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(pair.table).append('(').append(String.join(",", names))
                .append(") KEY(").append(pair.pkColumn).append(") VALUES (");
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
            read(conn, pair);
        }
    }

    private static void read(Connection conn, Pair pair) throws SQLException {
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

    private static void readHeaders(Pair pair, Map<Object, Map<String, Object>> tableRows) {
        String entity = pair.path[0];
        for (DynamicObject header : Store.all(entity)) {
            Map<String, Object> values = tableRows.remove(Values.normalizeId(header.getPkValue()));
            if (values == null) {
                Store.remove(entity, header.getPkValue());
            } else {
                setValues(pair, header, values);
                Store.put(header);
            }
        }
        for (Map<String, Object> values : tableRows.values()) {
            DynamicObject header = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            header.set("id", values.get(pair.pkColumn));
            setValues(pair, header, values);
            Store.put(header);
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
                Store.put(header);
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
            DynamicProperty prop = key == null ? null : row.getDataEntityType().getProperty(key);
            if (prop != null && prop.getItemType() != null) {
                if (e.getValue() == null || e.getValue() instanceof String) {
                    fromJson(row.getDynamicObjectCollection(key), e.getValue() == null ? "" : (String) e.getValue());
                }
            } else if (key != null) {
                row.set(key, e.getValue());
            }
        }
    }

    /** The field a column holds: f + key, or f + key + id for a reference, a sub-entry field named sub_ + key; null when the type has none. */
    private static String field(DynamicObject row, String column) {
        String key = column.substring(1);
        String ref = column.endsWith("id") ? key.substring(0, key.length() - 2) : null;
        for (String name : new String[] {key, "sub_" + key, ref, ref == null ? null : "sub_" + ref}) {
            if (name != null && row.getDataEntityType().getProperty(name) != null) {
                return name;
            }
        }
        return null;
    }

    /** A sub-entry kept in a text column: its rows as a JSON array of objects keyed by field name. */
    private static String json(Collection<DynamicObject> rows) {
        JSONArray array = new JSONArray();
        for (DynamicObject row : rows) {
            JSONObject values = new JSONObject(true);
            row.getValues().forEach((k, v) -> values.put(k, Values.plain(v)));
            array.add(values);
        }
        return array.toJSONString();
    }

    private static void fromJson(DynamicObjectCollection rows, String text) {
        rows.clear();
        if (!text.trim().isEmpty()) {
            for (Object values : JSON.parseArray(text)) {
                DynamicObject row = rows.addNew();
                ((JSONObject) values).forEach(row::set);
            }
        }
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
