// Stand-in for the host platform: the lenient conversions and comparisons its data objects, rows and filters share.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

    private Values() {
    }

    /** A reference reads as its id. */
    public static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static Long toLongOrNull(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public static long toLong(Object v) {
        Long l = toLongOrNull(v);
        return l == null ? 0L : l;
    }

    public static BigDecimal toBigDecimalOrNull(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static BigDecimal toBigDecimal(Object v) {
        BigDecimal d = toBigDecimalOrNull(v);
        return d == null ? BigDecimal.ZERO : d;
    }

    public static boolean toBoolean(Object v) {
        v = plain(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : java.sql.Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
    }

    public static String toStr(Object v) {
        v = plain(v);
        return v == null ? null : v instanceof String ? (String) v : String.valueOf(v);
    }

    /** Equality as the host's filters see it: numbers by value, booleans against 1/0, references by id, dates as instants. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Character) {
            a = a.toString();
        }
        if (b instanceof Character) {
            b = b.toString();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return isBooleanLike(a) && isBooleanLike(b) && toBoolean(a) == toBoolean(b);
        }
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.equals(b);
    }

    private static boolean isBooleanLike(Object v) {
        if (v instanceof Boolean) {
            return true;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "0".equals(s) || "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s) || s.isEmpty();
    }

    /** Order of two non-null values, or null when they can't be compared. */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Character) {
            a = a.toString();
        }
        if (b instanceof Character) {
            b = b.toString();
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDateLenient(a);
            Date db = toDateLenient(b);
            return da == null || db == null ? null : Long.compare(da.getTime(), db.getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = numberOrNull(a);
            BigDecimal nb = numberOrNull(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            @SuppressWarnings("unchecked")
            int c = ((Comparable<Object>) a).compareTo(b);
            return c;
        }
        return null;
    }

    private static Date toDateLenient(Object v) {
        try {
            return toDate(v);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static BigDecimal numberOrNull(Object v) {
        try {
            return toBigDecimalOrNull(v);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The id as the store keys it: numbers as Long, other text as it is. */
    public static Object normalizeId(Object id) {
        id = plain(id);
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String) {
            String s = ((String) id).trim();
            if (s.matches("-?\\d{1,18}")) {
                return Long.parseLong(s);
            }
        }
        return id;
    }

    /** No id yet: null, 0 or blank. */
    public static boolean isEmptyId(Object id) {
        id = normalizeId(id);
        return id == null || Long.valueOf(0L).equals(id) || (id instanceof String && ((String) id).trim().isEmpty());
    }
}
