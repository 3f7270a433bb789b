/*
 * Filters are evaluated in memory on stored objects rather than turned into a database query.
 * Joined filters combine strictly left to right, with no precedence of AND over OR. Before
 * comparing, values take a database-like form: numbers become BigDecimal, base data becomes its
 * pk, booleans become 1 or 0, and texts become their default-locale value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Stand-in for the platform's query filter, evaluated on stored objects. A dotted property is
 * followed through base data and entries; it matches when any value it reaches matches.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> joined = new ArrayList<>();
    private final List<Boolean> joinedByAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Joins another filter to this one with AND; this filter changes and is returned. */
    public QFilter and(QFilter filter) {
        if (filter == null) {
            return this;
        }
        joined.add(filter);
        joinedByAnd.add(true);
        return this;
    }

    /** Joins another filter to this one with OR; this filter changes and is returned. */
    public QFilter or(QFilter filter) {
        if (filter == null) {
            return this;
        }
        joined.add(filter);
        joinedByAnd.add(false);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The host's part: whether a stored object passes this filter and those joined to it, left to right. */
    public boolean test(DynamicObject obj) {
        boolean passes = testOwn(obj);
        for (int i = 0; i < joined.size(); i++) {
            passes = joinedByAnd.get(i) ? passes && joined.get(i).test(obj) : passes || joined.get(i).test(obj);
        }
        return passes;
    }

    private boolean testOwn(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property.split("\\."), 0, found);
        switch (cp) {
            case "is null":
                return found.stream().allMatch(Objects::isNull);
            case "is not null":
                return found.stream().anyMatch(Objects::nonNull);
            case "!=":
            case "<>":
                return found.stream().noneMatch(v -> same(v, value));
            case "in":
                return found.stream().anyMatch(v -> values().stream().anyMatch(w -> same(v, w)));
            case "not in":
                return found.stream().noneMatch(v -> values().stream().anyMatch(w -> same(v, w)));
            case "like":
                return found.stream().anyMatch(v -> v != null && plain(v).toString()
                        .matches(("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q")));
            case "=":
                return found.stream().anyMatch(v -> same(v, value) || v == null && unsetId(value));
            case ">":
                return found.stream().anyMatch(v -> compare(v, value) > 0);
            case ">=":
                return found.stream().anyMatch(v -> compare(v, value) >= 0);
            case "<":
                return found.stream().anyMatch(v -> v != null && compare(v, value) < 0);
            case "<=":
                return found.stream().anyMatch(v -> v != null && compare(v, value) <= 0);
            default:
                throw new IllegalArgumentException("Unknown compare type " + cp);
        }
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, index, found);
            }
        } else if (index == path.length) {
            found.add(current);
        } else if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(path[index]), path, index + 1, found);
        } else {
            found.add(null);
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    /** A value as the database would hold it: base data by its pk, texts by their default locale. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return plain(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        if (x == null && y instanceof BigDecimal || y == null && x instanceof BigDecimal) {
            return BigDecimal.ZERO.compareTo((BigDecimal) (x == null ? y : x)) == 0;
        }
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            return x != null && y != null && x.toString().equals(y.toString());
        }
        return Objects.equals(x, y);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).compareTo((Date) y);
        }
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        return ((Comparable) x).compareTo(y);
    }

    /** An empty id field holds 0 in the database, so {@code field = 0} matches a field never set. */
    private static boolean unsetId(Object value) {
        return value instanceof Number && ((Number) value).longValue() == 0L;
    }

    public String getProperty() {
        return property;
    }

    public String getCp() {
        return cp;
    }

    public Object getValue() {
        return value;
    }
}
