// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Conditions joined by and, or() starting another alternative, groups and not() as in Realm. */
public class RealmQuery<E> {
    final Realm realm;
    final Class<E> clazz;
    private final Supplier<List<E>> source;
    private final Deque<Group> groups = new ArrayDeque<>();
    private final List<String> sortFields = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();
    private long limit = -1;

    private static final class Group {
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();
        boolean not;

        Group() {
            alternatives.add(new ArrayList<>());
        }

        boolean test(Object o) {
            for (List<Predicate<Object>> all : alternatives) {
                if (all.stream().allMatch(p -> p.test(o))) return true;
            }
            return false;
        }
    }

    RealmQuery(Realm realm, Class<E> clazz, Supplier<List<E>> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        groups.push(new Group());
    }

    // ---- field paths such as "trail.id" or "packages.id" (any element of a list)

    private static List<Object> values(Object o, String path) {
        List<Object> current = new ArrayList<>();
        current.add(o);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object c : current) {
                if (c == null) continue;
                Object v = RealmStore.get(c, RealmStore.field(c.getClass(), name));
                if (v instanceof RealmList) next.addAll((RealmList<?>) v);
                else next.add(v);
            }
            current = next;
        }
        return current;
    }

    private void checkPath(String path) {
        Class<?> c = clazz;
        for (String name : path.split("\\.")) {
            // The walk stops without error at a step after a non-link field, and the value given
            // to a condition is never checked against the field's type; Realm throws
            // IllegalArgumentException in both cases.
            if (c == null || !RealmModel.class.isAssignableFrom(c) || RealmModel.class == c) return;
            Field f = RealmStore.field(c, name);
            c = RealmStore.linkTarget(f);
        }
    }

    private RealmQuery<E> add(String path, Predicate<Object> valueTest) {
        checkPath(path);
        Predicate<Object> p = o -> values(o, path).stream().anyMatch(valueTest);
        return add(p);
    }

    private RealmQuery<E> add(Predicate<Object> p) {
        Group g = groups.peek();
        if (g.not) {
            p = p.negate();
            g.not = false;
        }
        g.alternatives.get(g.alternatives.size() - 1).add(p);
        return this;
    }

    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            boolean whole = !(a instanceof Float || a instanceof Double || b instanceof Float || b instanceof Double);
            return whole ? Long.compare(((Number) a).longValue(), ((Number) b).longValue())
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Boolean && b instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
        return a.toString().compareTo(b.toString());
    }

    private static boolean same(Object a, Object b, Case casing) {
        if (a == null || b == null) return a == b;
        if (a instanceof byte[] && b instanceof byte[]) return Arrays.equals((byte[]) a, (byte[]) b);
        // Case.INSENSITIVE here folds every character by String's rules, while Realm supports
        // case-insensitive matching only for Latin-1 characters.
        if (a instanceof String && casing == Case.INSENSITIVE) return ((String) a).equalsIgnoreCase((String) b);
        if (a instanceof Number && b instanceof Number || a instanceof Date && b instanceof Date) return compare(a, b) == 0;
        return a.equals(b);
    }

    private static String fold(Object v, Case casing) {
        return casing == Case.INSENSITIVE ? v.toString().toLowerCase(Locale.ROOT) : v.toString();
    }

    private RealmQuery<E> equal(String field, Object value, Case casing) {
        return add(field, v -> same(v, value, casing));
    }

    private RealmQuery<E> notEqual(String field, Object value, Case casing) {
        return add(o -> values(o, field).stream().noneMatch(v -> same(v, value, casing)));
    }

    private RealmQuery<E> range(String field, Object value, Predicate<Integer> test) {
        return add(field, v -> v != null && test.test(compare(v, value)));
    }

    private RealmQuery<E> anyOf(String field, Object[] values, Case casing) {
        if (values == null || values.length == 0) throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        return add(field, v -> Arrays.stream(values).anyMatch(x -> same(v, x, casing)));
    }

    // ---- conditions

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return equal(fieldName, value, casing);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equal(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return equal(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return equal(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, Float value) {
        return equal(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return notEqual(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value, Case casing) {
        return notEqual(fieldName, value, casing);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return notEqual(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return notEqual(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return notEqual(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return anyOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return anyOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        return anyOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return range(fieldName, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return range(fieldName, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, double value) {
        return range(fieldName, value, c -> c > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return range(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return range(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) {
        return range(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return range(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return range(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, double value) {
        return range(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return range(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return range(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, double value) {
        return range(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && fold(v, casing).contains(fold(value, casing)));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return beginsWith(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && fold(v, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> isNull(String fieldName) {
        checkPath(fieldName);
        return add(o -> values(o, fieldName).stream().anyMatch(v -> v == null) || values(o, fieldName).isEmpty());
    }

    public RealmQuery<E> beginGroup() {
        Group g = new Group();
        groups.push(g);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new UnsupportedOperationException("endGroup() without beginGroup()");
        Group g = groups.pop();
        return add(g::test);
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> not() {
        groups.peek().not = !groups.peek().not;
        return this;
    }

    // ---- order and limit

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        for (String f : fieldNames) checkPath(f);
        sortFields.addAll(Arrays.asList(fieldNames));
        this.sortOrders.addAll(Arrays.asList(sortOrders));
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1) throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        this.limit = limit;
        return this;
    }

    static <T> void sort(List<T> list, List<String> fields, List<Sort> orders) {
        Comparator<T> order = null;
        for (int i = 0; i < fields.size(); i++) {
            String f = fields.get(i);
            Comparator<T> c = (a, b) -> {
                List<Object> xs = values(a, f), ys = values(b, f);
                Object x = xs.isEmpty() ? null : xs.get(0);
                Object y = ys.isEmpty() ? null : ys.get(0);
                return x == null || y == null ? (x == null ? (y == null ? 0 : -1) : 1) : compare(x, y);
            };
            if (orders.get(i) == Sort.DESCENDING) c = c.reversed();
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) list.sort(order);
    }

    // ---- running

    List<E> run() {
        if (groups.size() != 1) throw new UnsupportedOperationException("Missing endGroup()");
        Group root = groups.peek();
        List<E> result = new ArrayList<>();
        for (E e : source.get()) {
            if (RealmStore.owner(e) != RealmStore.DELETED && root.test(e)) result.add(e);
        }
        // Sorting always happens before the limit, whatever order sort() and limit() were called
        // in; Realm applies them in the order they were added.
        sort(result, sortFields, sortOrders);
        if (limit >= 0 && result.size() > limit) return new ArrayList<>(result.subList(0, (int) limit));
        return result;
    }

    private void checkRealm() {
        if (realm != null) realm.checkIfValid();
    }

    public RealmResults<E> findAll() {
        checkRealm();
        return new RealmResults<>(realm, clazz, this::run);
    }

    public RealmResults<E> findAllAsync() {
        // The query runs synchronously, so its results are already loaded, unlike Realm, which
        // loads them in the background and requires a Looper thread.
        return findAll();
    }

    public E findFirst() {
        checkRealm();
        List<E> all = run();
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        checkRealm();
        return run().size();
    }
}
