// Stand-in for the host platform: an ORM filter condition, with and/or conditions folded left onto it; it tests flattened rows of the stand-in store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.standin.Expr;
import kd.bos.standin.Values;

public class QFilter implements Serializable {

    private String property;
    private String cp;
    private Object value;
    private transient Expr expression;
    private String expressionText;
    private Object[] expressionParams;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    private QFilter(String expressionText, Object[] params) {
        this.expressionText = expressionText;
        this.expressionParams = params;
    }

    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The conditions joined onto this one; with recursive, those joined onto them too. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (recursive) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** Whether a row passes, reading each path through names. */
    public boolean test(Function<String, Object> names) {
        boolean result = testSelf(names);
        for (QFilterNest nest : nests) {
            boolean next = nest.getFilter().test(names);
            result = "and".equals(nest.getOp()) ? result && next : result || next;
        }
        return result;
    }

    /** All of the filters pass (a null array or element is no condition). */
    public static boolean testAll(QFilter[] filters, Function<String, Object> names) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(names)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The paths this filter and the ones joined to it read. */
    public void collectPaths(Set<String> into) {
        if (expressionText != null) {
            expression().collectNames(into);
        } else {
            Expr.parse(property).collectNames(into);
        }
        for (QFilterNest nest : nests) {
            nest.getFilter().collectPaths(into);
        }
    }

    private Expr expression() {
        if (expression == null) {
            expression = Expr.parse(expressionText, expressionParams);
        }
        return expression;
    }

    private boolean testSelf(Function<String, Object> names) {
        if (expressionText != null) {
            return expression().test(names);
        }
        Object left = Expr.parse(property).eval(names);
        if (left instanceof Collection) {
            // The values of a multi-select basedata field: it matches when one of them does.
            for (Object each : (Collection<?>) left) {
                if (testValue(each)) {
                    return true;
                }
            }
            return false;
        }
        return testValue(left);
    }

    private boolean testValue(Object left) {
        String op = cp.trim().toLowerCase(Locale.ROOT);
        switch (op) {
            case "=":
            case "==":
                return (Boolean) Expr.apply("=", left, value);
            case "!=":
            case "<>":
                return (Boolean) Expr.apply("<>", left, value);
            case ">":
            case ">=":
            case "<":
            case "<=":
                return (Boolean) Expr.apply(op, left, value);
            case "in":
                return left != null && contains(value, left);
            case "not in":
                return left != null && !contains(value, left);
            case "like":
                return left != null && like(Values.toStr(left), String.valueOf(value));
            case "not like":
                return left != null && !like(Values.toStr(left), String.valueOf(value));
            default:
                throw new IllegalArgumentException("Unsupported compare type " + cp);
        }
    }

    private static boolean contains(Object values, Object v) {
        if (values instanceof Collection) {
            for (Object each : (Collection<?>) values) {
                if (Values.same(each, v)) {
                    return true;
                }
            }
            return false;
        }
        if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                if (Values.same(Array.get(values, i), v)) {
                    return true;
                }
            }
            return false;
        }
        return Values.same(values, v);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(expressionText != null ? expressionText : property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            sb.insert(0, '(').append(' ').append(nest.getOp()).append(' ').append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
