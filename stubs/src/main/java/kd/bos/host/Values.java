// Stand-in for the host platform (kd.bos): the loose value conversions and comparisons of its data layer.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private Values() {
    }

    /** A record stands for its id; booleans compare as "1"/"0". */
    public static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean || "true".equals(v) || "false".equals(v)) {
            return Boolean.parseBoolean(v.toString()) ? "1" : "0";
        }
        return v;
    }

    public static boolean isEmpty(Object v) {
        return v == null || "".equals(v);
    }

    public static BigDecimal toDecimal(Object v) {
        v = norm(v);
        if (isEmpty(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        return new BigDecimal(v.toString().trim());
    }

    private static BigDecimal decimalOrNull(Object v) {
        try {
            return isEmpty(v) ? null : toDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Date toDate(Object v) {
        if (isEmpty(v) || v instanceof Date) {
            return (Date) (isEmpty(v) ? null : v);
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public static String format(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).equals(toDate(b));
        }
        BigDecimal x = decimalOrNull(a);
        BigDecimal y = decimalOrNull(b);
        return x != null && y != null ? x.compareTo(y) == 0 : a.toString().equals(b.toString());
    }

    /** Order of two values: dates by time, numbers by value, the rest as text; empty first. */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) ? (isEmpty(b) ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        BigDecimal x = decimalOrNull(a);
        BigDecimal y = decimalOrNull(b);
        return x != null && y != null ? x.compareTo(y) : a.toString().compareTo(b.toString());
    }

    /** The QFilter operators. */
    public static boolean match(Object actual, String cp, Object expected) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return eq(actual, expected);
            case "!=":
            case "<>":
                return !eq(actual, expected);
            case "in":
                Collection<?> values = expected instanceof Collection ? (Collection<?>) expected
                        : java.util.Arrays.asList((Object[]) expected);
                return values.stream().anyMatch(v -> eq(actual, v));
            case ">":
                return !isEmpty(actual) && compare(actual, expected) > 0;
            case ">=":
                return !isEmpty(actual) && compare(actual, expected) >= 0;
            case "<":
                return !isEmpty(actual) && compare(actual, expected) < 0;
            case "<=":
                return !isEmpty(actual) && compare(actual, expected) <= 0;
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }
}
