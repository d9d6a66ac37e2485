// Stand-in for the host platform: the in-memory DataSet (rows of values under a RowMeta) and its operations.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows themselves. */
    public List<Object[]> rows() {
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    /**
     * Each call walks a fresh copy of the rows, so this stub can be iterated again and again. The
     * platform's DataSet is used up by one pass and needs copy() for a second.
     */
    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = new ArrayList<>(rows).iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new MemRow(meta, it.next());
            }
        };
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }

    @Override
    public DataSet where(String condition) {
        Expr expr = Expr.parse(condition);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (expr.test(names(meta, row))) {
                out.add(row);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet select(String fields) {
        return select(fields.split(","));
    }

    @Override
    public DataSet select(String[] fields) {
        List<String> names = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (String f : fields) {
            String[] parts = splitAlias(f);
            exprs.add(Expr.parse(parts[0]));
            names.add(parts[1]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = new Object[exprs.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = exprs.get(i).eval(names(meta, row));
            }
            out.add(values);
        }
        Field[] outFields = new Field[names.size()];
        for (int i = 0; i < outFields.length; i++) {
            String source = exprs.get(i).singleName();
            int idx = source == null ? -1 : meta.getFieldIndex(source, false);
            outFields[i] = new Field(names.get(i), idx >= 0 ? meta.getField(idx).getDataType() : typeOfColumn(out, i));
        }
        return new MemDataSet(new RowMeta(outFields), out);
    }

    /** {expression, column name} of "expr as name" (or "expr name", or a bare name). */
    static String[] splitAlias(String item) {
        String s = item.trim();
        String lower = s.toLowerCase(Locale.ROOT);
        int as = lower.lastIndexOf(" as ");
        if (as > 0) {
            return new String[] {s.substring(0, as).trim(), s.substring(as + 4).trim()};
        }
        String[] words = s.split("\\s+");
        if (words.length == 2) {
            return words;
        }
        return new String[] {s, s};
    }

    private static DataType typeOfColumn(List<Object[]> rows, int col) {
        for (Object[] row : rows) {
            if (row[col] != null) {
                return DataType.of(row[col].getClass());
            }
        }
        return DataType.StringType;
    }

    static Function<String, Object> names(RowMeta meta, Object[] row) {
        return name -> {
            int i = meta.getFieldIndex(name, false);
            if (i < 0) {
                throw new IllegalArgumentException("Field " + name + " not found");
            }
            return row[i];
        };
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(fields == null ? new String[0] : fields);
    }

    private final class Grouping implements GroupbyDataSet {
        private final String[] keys;
        private final List<String[]> aggregates = new ArrayList<>();

        Grouping(String[] keys) {
            this.keys = keys;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            aggregates.add(new String[] {"sum", field});
            return this;
        }

        @Override
        public DataSet finish() {
            int[] keyIdx = new int[keys.length];
            Field[] outFields = new Field[keys.length + aggregates.size()];
            for (int i = 0; i < keys.length; i++) {
                keyIdx[i] = meta.getFieldIndex(keys[i]);
                outFields[i] = meta.getField(keyIdx[i]);
            }
            int[] aggIdx = new int[aggregates.size()];
            for (int i = 0; i < aggIdx.length; i++) {
                aggIdx[i] = meta.getFieldIndex(aggregates.get(i)[1]);
                outFields[keys.length + i] = meta.getField(aggIdx[i]);
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] row : rows) {
                List<Object> key = new ArrayList<>();
                for (int idx : keyIdx) {
                    key.add(groupKey(row[idx]));
                }
                Object[] acc = groups.get(key);
                if (acc == null) {
                    acc = new Object[outFields.length];
                    for (int i = 0; i < keyIdx.length; i++) {
                        acc[i] = row[keyIdx[i]];
                    }
                    groups.put(key, acc);
                }
                for (int i = 0; i < aggIdx.length; i++) {
                    int at = keys.length + i;
                    acc[at] = aggregate(aggregates.get(i)[0], acc[at], row[aggIdx[i]]);
                }
            }
            return new MemDataSet(new RowMeta(outFields), new ArrayList<>(groups.values()));
        }
    }

    private static Object groupKey(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v;
    }

    /** A running sum that leaves nulls out. */
    private static Object aggregate(String func, Object acc, Object v) {
        if (v == null || acc == null) {
            return v == null ? acc : v;
        }
        if (acc instanceof BigDecimal || v instanceof BigDecimal || acc instanceof Double || v instanceof Double) {
            return Values.toBigDecimal(acc).add(Values.toBigDecimal(v));
        }
        long sum = Values.toLong(acc) + Values.toLong(v);
        return acc instanceof Integer ? (Object) (int) sum : (Object) sum;
    }

    /**
     * The join type is ignored: this stub always keeps only pairs whose keys match, as an inner
     * join does. The platform also honours left, right and full joins.
     */
    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Joining((MemDataSet) other);
    }

    private final class Joining implements JoinDataSet {
        private final MemDataSet right;
        private final List<String[]> pairs = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        Joining(MemDataSet right) {
            this.right = right;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            pairs.add(new String[] {leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            String[] lf = leftFields != null ? leftFields : meta.getFieldNames();
            String[] rf = rightFields != null ? rightFields : leftFields != null ? new String[0] : right.meta.getFieldNames();
            List<Field> outFields = new ArrayList<>();
            List<int[]> sources = new ArrayList<>();
            addSources(meta, lf, 0, outFields, sources);
            addSources(right.meta, rf, 1, outFields, sources);
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : rows) {
                for (Object[] r : right.rows) {
                    if (matches(l, r)) {
                        Object[] values = new Object[sources.size()];
                        for (int i = 0; i < values.length; i++) {
                            int[] s = sources.get(i);
                            values[i] = (s[0] == 0 ? l : r)[s[1]];
                        }
                        out.add(values);
                    }
                }
            }
            return new MemDataSet(new RowMeta(outFields.toArray(new Field[0])), out);
        }

        private boolean matches(Object[] l, Object[] r) {
            for (String[] p : pairs) {
                Object a = l[meta.getFieldIndex(p[0])];
                Object b = r[right.meta.getFieldIndex(p[1])];
                if (a == null || b == null || !Values.same(a, b)) {
                    return false;
                }
            }
            return true;
        }

        private void addSources(RowMeta side, String[] items, int sideNo, List<Field> outFields, List<int[]> sources) {
            for (String item : items) {
                String[] parts = splitAlias(item);
                int idx = side.getFieldIndex(parts[0]);
                outFields.add(new Field(parts[1], side.getField(idx).getDataType()));
                sources.add(new int[] {sideNo, idx});
            }
        }
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(((MemDataSet) other).rows);
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] words = f.trim().split("\\s+");
            int idx = meta.getFieldIndex(words[0]);
            Comparator<Object[]> c = (a, b) -> Query.compareNullsFirst(a[idx], b[idx]);
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        if (cmp != null) {
            out.sort(cmp);
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet top(int n) {
        return new MemDataSet(meta, new ArrayList<>(rows.subList(0, Math.min(n, rows.size()))));
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size();
        }
        int idx = meta.getFieldIndex(field);
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (Object[] row : rows) {
            seen.add(groupKey(row[idx]));
        }
        return seen.size();
    }

    /**
     * Does nothing in this stub, unlike the platform's DataSet, whose close frees the resources
     * behind it.
     */
    @Override
    public void close() {
    }

    /** A row of a MemDataSet. */
    public static final class MemRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        public MemRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        @Override
        public Long getLong(String field) {
            return Values.toLongOrNull(get(field));
        }

        @Override
        public Long getLong(int index) {
            return Values.toLongOrNull(values[index]);
        }

        @Override
        public Integer getInteger(String field) {
            return getInteger(meta.getFieldIndex(field));
        }

        @Override
        public Integer getInteger(int index) {
            Long l = Values.toLongOrNull(values[index]);
            return l == null ? null : l.intValue();
        }

        @Override
        public String getString(String field) {
            return Values.toStr(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Values.toBigDecimal(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(int index) {
            return Values.toBigDecimal(values[index]);
        }

        @Override
        public Boolean getBoolean(String field) {
            return Values.toBoolean(get(field));
        }

        @Override
        public Date getDate(String field) {
            return Values.toDate(get(field));
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }
}
