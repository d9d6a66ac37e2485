// Stand-in for the host platform: the small expression language of filters and DataSet conditions (names, literals, arithmetic, comparisons, and/or/not).
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * Parses the text once into a tree, with or binding loosest, then and, not, the comparisons, + and
 * -, * and /, unary minus, and primaries. Each ? takes the next element of params in the order it
 * is parsed. The tree is then evaluated against a function that gives the value of each name.
 * Unlike SQL, comparing with a null literal (as in "x = null") tests for null just as "is null"
 * does. An = or <> with any other null operand gives false rather than unknown.
 */
public final class Expr {

    private final List<String> tokens;
    private final Object[] params;
    private int pos;
    private int paramIndex;
    private final Node root;

    private Expr(String text, Object[] params) {
        this.tokens = tokenize(text);
        this.params = params == null ? new Object[0] : params;
        this.root = parseOr();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in: " + text);
        }
    }

    public static Expr parse(String text, Object... params) {
        return new Expr(text, params);
    }

    public Object eval(Function<String, Object> names) {
        return root.eval(names);
    }

    public boolean test(Function<String, Object> names) {
        return Values.toBoolean(eval(names));
    }

    /** The names (paths) the expression reads. */
    public void collectNames(Set<String> into) {
        root.names(into);
    }

    /** The expression is a single name: that name, else null. */
    public String singleName() {
        return root instanceof Name ? ((Name) root).name : null;
    }

    private interface Node {
        Object eval(Function<String, Object> names);

        default void names(Set<String> into) {
        }
    }

    private static final class Name implements Node {
        final String name;

        Name(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Function<String, Object> names) {
            return names.apply(name);
        }

        @Override
        public void names(Set<String> into) {
            into.add(name);
        }
    }

    private static final class Literal implements Node {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Function<String, Object> names) {
            return value;
        }
    }

    private static final class Binary implements Node {
        final String op;
        final Node left;
        final Node right;

        Binary(String op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public void names(Set<String> into) {
            left.names(into);
            right.names(into);
        }

        @Override
        public Object eval(Function<String, Object> names) {
            switch (op) {
                case "and":
                    return Values.toBoolean(left.eval(names)) && Values.toBoolean(right.eval(names));
                case "or":
                    return Values.toBoolean(left.eval(names)) || Values.toBoolean(right.eval(names));
                default:
                    break;
            }
            boolean nullTest = left instanceof Literal && ((Literal) left).value == null
                    || right instanceof Literal && ((Literal) right).value == null;
            Object a = left.eval(names);
            Object b = right.eval(names);
            if (nullTest && isComparison(op)) {
                Object other = left instanceof Literal && ((Literal) left).value == null ? b : a;
                return "=".equals(op) ? other == null : other != null;
            }
            return apply(op, a, b);
        }
    }

    private static boolean isComparison(String op) {
        return "=".equals(op) || "<>".equals(op);
    }

    /** A binary operator on two values: arithmetic or comparison. */
    public static Object apply(String op, Object a, Object b) {
        switch (op) {
            case "+":
            case "-":
            case "*":
            case "/":
                return arithmetic(op, a, b);
            case "=":
                return a != null && b != null && Values.same(a, b);
            case "<>":
                return a != null && b != null && !Values.same(a, b);
            default:
                if (a == null || b == null) {
                    return false;
                }
                Integer c = Values.compare(a, b);
                if (c == null) {
                    return false;
                }
                switch (op) {
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    default:
                        throw new IllegalArgumentException("Unknown operator " + op);
                }
        }
    }

    private static Object arithmetic(String op, Object a, Object b) {
        a = Values.plain(a);
        b = Values.plain(b);
        if (a == null || b == null) {
            return null;
        }
        if ("+".equals(op) && (a instanceof String && !isNumeric(a) || b instanceof String && !isNumeric(b))) {
            return a.toString() + b;
        }
        boolean whole = isWhole(a) && isWhole(b) && !"/".equals(op);
        if (whole) {
            long x = Values.toLong(a);
            long y = Values.toLong(b);
            return "+".equals(op) ? x + y : "-".equals(op) ? x - y : x * y;
        }
        BigDecimal x = Values.toBigDecimal(a);
        BigDecimal y = Values.toBigDecimal(b);
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            default:
                return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
        }
    }

    private static boolean isWhole(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte
                || v instanceof String && ((String) v).trim().matches("-?\\d{1,18}");
    }

    private static boolean isNumeric(Object v) {
        return v.toString().trim().matches("-?\\d+(\\.\\d+)?");
    }

    private static final class Not implements Node {
        final Node inner;

        Not(Node inner) {
            this.inner = inner;
        }

        @Override
        public Object eval(Function<String, Object> names) {
            return !Values.toBoolean(inner.eval(names));
        }

        @Override
        public void names(Set<String> into) {
            inner.names(into);
        }
    }

    private Node parseOr() {
        Node left = parseAnd();
        while (accept("or")) {
            left = new Binary("or", left, parseAnd());
        }
        return left;
    }

    private Node parseAnd() {
        Node left = parseNot();
        while (accept("and")) {
            left = new Binary("and", left, parseNot());
        }
        return left;
    }

    private Node parseNot() {
        if (accept("not")) {
            return new Not(parseNot());
        }
        return parseComparison();
    }

    private Node parseComparison() {
        Node left = parseAdditive();
        String t = peek();
        if (t == null) {
            return left;
        }
        switch (t) {
            case "=":
            case "==":
                pos++;
                return new Binary("=", left, parseAdditive());
            case "<>":
            case "!=":
                pos++;
                return new Binary("<>", left, parseAdditive());
            case "<":
            case "<=":
            case ">":
            case ">=":
                pos++;
                return new Binary(t, left, parseAdditive());
            default:
                break;
        }
        if (accept("is")) {
            boolean not = accept("not");
            expect("null");
            Node test = new Binary("=", left, new Literal(null));
            return not ? new Not(test) : test;
        }
        return left;
    }

    private Node parseAdditive() {
        Node left = parseMultiplicative();
        while ("+".equals(peek()) || "-".equals(peek())) {
            String op = tokens.get(pos++);
            left = new Binary(op, left, parseMultiplicative());
        }
        return left;
    }

    private Node parseMultiplicative() {
        Node left = parseUnary();
        while ("*".equals(peek()) || "/".equals(peek())) {
            String op = tokens.get(pos++);
            left = new Binary(op, left, parseUnary());
        }
        return left;
    }

    private Node parseUnary() {
        if (accept("-")) {
            return new Binary("-", new Literal(0L), parseUnary());
        }
        return parsePrimary();
    }

    private Node parsePrimary() {
        String t = peek();
        if (t == null) {
            throw new IllegalArgumentException("Expression ends too soon");
        }
        pos++;
        if ("(".equals(t)) {
            Node inner = parseOr();
            expect(")");
            return inner;
        }
        if ("?".equals(t)) {
            return new Literal(params[paramIndex++]);
        }
        if (t.startsWith("'")) {
            return new Literal(t.substring(1, t.length() - 1).replace("''", "'"));
        }
        if (Character.isDigit(t.charAt(0))) {
            return new Literal(t.contains(".") ? new BigDecimal(t) : Long.parseLong(t));
        }
        switch (t.toLowerCase(Locale.ROOT)) {
            case "null":
                return new Literal(null);
            case "true":
                return new Literal(Boolean.TRUE);
            case "false":
                return new Literal(Boolean.FALSE);
            default:
                return new Name(t);
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String word) {
        String t = peek();
        if (t != null && t.equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("Expected '" + word + "' at " + peek());
        }
    }

    private static List<String> tokenize(String text) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int j = i + 1;
                while (j < text.length() && !(text.charAt(j) == '\'' && (j + 1 >= text.length() || text.charAt(j + 1) != '\''))) {
                    j += text.charAt(j) == '\'' ? 2 : 1;
                }
                out.add(text.substring(i, j + 1));
                i = j + 1;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                out.add(text.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || "_.$".indexOf(text.charAt(j)) >= 0)) {
                    j++;
                }
                out.add(text.substring(i, j));
                i = j;
            } else {
                String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
                if ("==".equals(two) || "<>".equals(two) || "!=".equals(two) || "<=".equals(two) || ">=".equals(two)) {
                    out.add(two);
                    i += 2;
                } else {
                    out.add(String.valueOf(c));
                    i++;
                }
            }
        }
        return out;
    }
}
