// Stand-in for the host platform: runs ORM queries on the store: flattens records to one row per row of the deepest entry named, filters, selects, orders.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries from the store. run parses the select list and the order, gathers every path
 * that the select, filters and order name, and picks the deepest entry chain among them. flatten
 * then gives one context per row of that entry for each header; a header with no rows still gives
 * one context, holding null below it. resolve reads each path in that context, and QFilter decides
 * which contexts pass. Rows are sorted with nulls first, each order key reversed when desc, cut to
 * top when top is 0 or more, and stripped of the hidden order columns. Column classes come from
 * metadata, else from the first non-null value. load instead returns each header that has at least
 * one passing context. A bare field name missing from the header is read from the first entry
 * holding it. An empty reference reads as id 0 unless the base entity's id is text.
 */
public final class Query {

    /** One item of a select list: a path or a numeric literal, and the column it gives. */
    public static final class Item {
        public final String path;
        public final String column;
        public final Object literal;

        Item(String path, String column, Object literal) {
            this.path = path;
            this.column = column;
            this.literal = literal;
        }
    }

    /** The columns, their value classes and the rows of a query. */
    public static final class Result {
        public final String[] columns;
        public final Class<?>[] types;
        public final List<Object[]> rows;

        Result(String[] columns, Class<?>[] types, List<Object[]> rows) {
            this.columns = columns;
            this.types = types;
            this.rows = rows;
        }
    }

    private Query() {
    }

    public static List<Item> parseSelect(String fields) {
        List<Item> items = new ArrayList<>();
        for (String raw : fields.split(",")) {
            String item = raw.trim();
            if (item.isEmpty()) {
                continue;
            }
            String[] words = item.split("\\s+");
            String path = words[0];
            String column = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : words.length == 2 ? words[1] : path;
            Object literal = null;
            if (path.matches("-?\\d+")) {
                literal = Long.parseLong(path);
            } else if (path.matches("-?\\d+\\.\\d+")) {
                literal = new java.math.BigDecimal(path);
            } else if (path.startsWith("'")) {
                literal = path.substring(1, path.length() - 1);
            }
            items.add(new Item(literal == null ? path : null, column, literal));
        }
        return items;
    }

    /** Runs a query; top below 0 means all rows. */
    public static Result run(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Item> items = parseSelect(fields);
        Set<String> paths = new LinkedHashSet<>();
        for (Item item : items) {
            if (item.path != null) {
                paths.add(item.path);
            }
        }
        addFilterPaths(filters, paths);
        List<String[]> orders = parseOrder(orderBy, items, paths);
        List<String> chain = deepestChain(type, paths);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject header : Store.all(type.getName())) {
            for (DynamicObject[] ctx : flatten(header, chain)) {
                Function<String, Object> names = p -> resolve(ctx, chain, p);
                if (!QFilter.testAll(filters, names)) {
                    continue;
                }
                Object[] row = new Object[items.size() + orders.size()];
                for (int i = 0; i < items.size(); i++) {
                    Item item = items.get(i);
                    row[i] = item.path == null ? item.literal : Values.plain(names.apply(item.path));
                }
                for (int i = 0; i < orders.size(); i++) {
                    row[items.size() + i] = Values.plain(names.apply(orders.get(i)[0]));
                }
                rows.add(row);
            }
        }
        sort(rows, orders, items.size());
        if (top >= 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        String[] columns = new String[items.size()];
        Class<?>[] types = new Class<?>[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            columns[i] = item.column;
            types[i] = item.path == null ? item.literal.getClass() : typeOf(type, chain, item.path, rows, i);
        }
        List<Object[]> trimmed = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            trimmed.add(Arrays.copyOf(row, items.size()));
        }
        return new Result(columns, types, trimmed);
    }

    /** Copies of the records that have a flattened row passing the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Set<String> paths = new LinkedHashSet<>();
        addFilterPaths(filters, paths);
        List<String> chain = deepestChain(type, paths);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject header : Store.all(type.getName())) {
            for (DynamicObject[] ctx : flatten(header, chain)) {
                if (QFilter.testAll(filters, p -> resolve(ctx, chain, p))) {
                    out.add(header);
                    break;
                }
            }
        }
        return out;
    }

    private static void addFilterPaths(QFilter[] filters, Set<String> paths) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectPaths(paths);
                }
            }
        }
    }

    /** Order items as {path, "desc"|"asc"}; an alias of the select list stands for its path. */
    private static List<String[]> parseOrder(String orderBy, List<Item> items, Set<String> paths) {
        List<String[]> orders = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return orders;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            for (Item item : items) {
                if (item.path != null && item.column.equalsIgnoreCase(path)) {
                    path = item.path;
                }
            }
            paths.add(path);
            orders.add(new String[] {path, words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "asc"});
        }
        return orders;
    }

    private static void sort(List<Object[]> rows, List<String[]> orders, int offset) {
        if (orders.isEmpty()) {
            return;
        }
        Comparator<Object[]> cmp = null;
        for (int i = 0; i < orders.size(); i++) {
            int idx = offset + i;
            boolean desc = "desc".equals(orders.get(i)[1]);
            Comparator<Object[]> c = (a, b) -> compareNullsFirst(a[idx], b[idx]);
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    public static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = Values.compare(a, b);
        return c == null ? a.toString().compareTo(b.toString()) : c;
    }

    /** The entry keys, from the header down, of the deepest entry the paths name. */
    static List<String> deepestChain(EntityType type, Set<String> paths) {
        List<String> best = new ArrayList<>();
        for (String path : paths) {
            List<String> chain = chainOf(type, path);
            if (chain.size() > best.size()) {
                best = chain;
            }
        }
        return best;
    }

    private static List<String> chainOf(EntityType type, String path) {
        List<String> chain = new ArrayList<>();
        String[] segs = path.toLowerCase(Locale.ROOT).split("\\.");
        EntityType cur = type;
        for (int i = 0; i < segs.length; i++) {
            DynamicProperty prop = cur.getProperty(segs[i]);
            if (prop != null && prop.getItemType() != null) {
                chain.add(segs[i]);
                cur = (EntityType) prop.getItemType();
            } else {
                if (prop == null && i == 0) {
                    List<String> bare = entryHolding(type, segs[0]);
                    if (bare != null) {
                        chain = bare;
                    }
                }
                break;
            }
        }
        return chain;
    }

    /** The entry keys down to the first entry that holds a field of that key. */
    private static List<String> entryHolding(EntityType type, String field) {
        for (var p : type.getProperties()) {
            DynamicObjectType item = ((DynamicProperty) p).getItemType();
            if (item instanceof EntityType) {
                List<String> keys = new ArrayList<>();
                keys.add(p.getName());
                DynamicProperty f = item.getProperty(field);
                if (f != null && f.getItemType() == null) {
                    return keys;
                }
                List<String> deeper = entryHolding((EntityType) item, field);
                if (deeper != null) {
                    keys.addAll(deeper);
                    return keys;
                }
            }
        }
        return null;
    }

    /** One context per row of the deepest entry: the header followed by the row at each level (null where a level has no rows). */
    static List<DynamicObject[]> flatten(DynamicObject header, List<String> chain) {
        List<DynamicObject[]> out = new ArrayList<>();
        out.add(new DynamicObject[] {header});
        for (int level = 0; level < chain.size(); level++) {
            List<DynamicObject[]> next = new ArrayList<>();
            for (DynamicObject[] ctx : out) {
                DynamicObject owner = ctx[level];
                DynamicObjectCollection rows = owner == null ? null : owner.getDynamicObjectCollection(chain.get(level));
                if (rows == null || rows.isEmpty()) {
                    next.add(Arrays.copyOf(ctx, level + 2));
                } else {
                    for (DynamicObject row : rows) {
                        DynamicObject[] c = Arrays.copyOf(ctx, level + 2);
                        c[level + 1] = row;
                        next.add(c);
                    }
                }
            }
            out = next;
        }
        return out;
    }

    /** The value of a path in a flattened context: entry keys pick the row of their level, references are walked. */
    static Object resolve(DynamicObject[] ctx, List<String> chain, String path) {
        String[] segs = path.toLowerCase(Locale.ROOT).split("\\.");
        int i = 0;
        int level = 0;
        while (i < segs.length && level < chain.size() && segs[i].equals(chain.get(level))) {
            level++;
            i++;
        }
        DynamicObject obj = ctx[level];
        if (i == 0 && !ctx[0].containsProperty(segs[0])) {
            for (int l = ctx.length - 1; l > 0; l--) {
                if (ctx[l] != null && ctx[l].containsProperty(segs[0])) {
                    obj = ctx[l];
                    break;
                }
            }
        }
        if (i == segs.length) {
            return multiBasedata(obj);
        }
        Object v = null;
        for (; i < segs.length; i++) {
            if (obj == null) {
                return null;
            }
            v = obj.get(segs[i]);
            if (v == null && obj.getDataEntityType().getProperty(segs[i]) instanceof BasedataProp
                    && (i == segs.length - 1 || i + 2 == segs.length && "id".equals(segs[i + 1]))) {
                // An empty reference reads as id 0, as the host's column holds it (a text id stays null).
                DynamicProperty id = EntityMetadataCache.getDataEntityType(
                        ((BasedataProp) obj.getDataEntityType().getProperty(segs[i])).getBaseEntityId()).getProperty("id");
                return id != null && id.getPropertyType() == String.class ? null : 0L;
            }
            if (i < segs.length - 1) {
                if (v instanceof DynamicObject) {
                    obj = (DynamicObject) v;
                } else {
                    return "id".equals(segs[i + 1]) && i + 2 == segs.length ? v : null;
                }
            }
        }
        return multiBasedata(v);
    }

    /** A multi-select basedata field (rows holding fbasedataid) reads as the list of its base data, one row of it as its base data. */
    private static Object multiBasedata(Object v) {
        if (v instanceof DynamicObject && ((DynamicObject) v).containsProperty("fbasedataid")) {
            return ((DynamicObject) v).get("fbasedataid");
        }
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType().getProperty("fbasedataid") != null) {
            List<Object> out = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                out.add(row.get("fbasedataid"));
            }
            return out;
        }
        return v;
    }

    /** The class of a column's values: from the metadata of its path, else from the values. */
    private static Class<?> typeOf(EntityType type, List<String> chain, String path, List<Object[]> rows, int col) {
        Class<?> meta = metaType(type, path);
        if (meta != null && meta != Object.class) {
            return meta;
        }
        for (Object[] row : rows) {
            if (row[col] != null) {
                return row[col].getClass();
            }
        }
        return Object.class;
    }

    private static Class<?> metaType(EntityType type, String path) {
        String[] segs = path.toLowerCase(Locale.ROOT).split("\\.");
        DynamicObjectType cur = type;
        for (int i = 0; i < segs.length; i++) {
            DynamicProperty prop = cur.getProperty(segs[i]);
            if (prop == null && i == 0) {
                List<String> keys = entryHolding(type, segs[0]);
                if (keys != null) {
                    for (String k : keys) {
                        cur = cur.getProperty(k).getItemType();
                    }
                    prop = cur.getProperty(segs[0]);
                }
            }
            if (prop == null) {
                return "id".equals(segs[i]) ? Long.class : null;
            }
            if (prop.getItemType() != null) {
                cur = prop.getItemType();
            } else if (prop instanceof BasedataProp) {
                MainEntityType base = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
                if (i == segs.length - 1) {
                    DynamicProperty id = base.getProperty("id");
                    return id == null ? Long.class : id.getPropertyType();
                }
                cur = base;
            } else {
                return i == segs.length - 1 ? prop.getPropertyType() : null;
            }
        }
        return null;
    }
}
