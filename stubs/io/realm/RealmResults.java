// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Supplier;

/** Live: the query runs again whenever the store changed since the last read. */
public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Supplier<List<E>> query;
    private List<E> data;
    private long seen = -1;

    RealmResults(Realm realm, Class<E> clazz, Supplier<List<E>> query) {
        this.realm = realm;
        this.clazz = clazz;
        this.query = query;
    }

    private synchronized List<E> data() {
        long mods = realm == null ? -2 : realm.store.mods;
        if (data == null || mods != seen || mods == -2) {
            data = query.get();
            seen = mods;
        }
        return data;
    }

    @Override
    public E get(int location) {
        return data().get(location);
    }

    @Override
    public int size() {
        return data().size();
    }

    /** Iterates a snapshot, so deleting while iterating skips nothing. */
    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(data()).iterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return new ArrayList<>(data()).listIterator(index);
    }

    public boolean isLoaded() {
        return true;
    }

    public boolean load() {
        return true;
    }

    public boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    public boolean isManaged() {
        return true;
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(0);
    }

    public E first(E defaultValue) {
        return isEmpty() ? defaultValue : get(0);
    }

    public E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(size() - 1);
    }

    public E last(E defaultValue) {
        return isEmpty() ? defaultValue : get(size() - 1);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, clazz, this::data);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(new String[]{fieldName}, new Sort[]{Sort.ASCENDING});
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        return where().sort(fieldNames, sortOrders).findAll();
    }

    public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(data());
        if (realm != null) realm.checkIfValid();
        if (!all.isEmpty()) {
            ((RealmStore) RealmStore.owner(all.get(0))).delete(all);
        }
        return !all.isEmpty();
    }

    public void deleteFromRealm(int location) {
        RealmObject.deleteFromRealm((RealmModel) get(location));
    }

    // ---- aggregates: whole numbers come back as Long, as in Realm

    private List<Object> numbers(String fieldName) {
        List<Object> values = new ArrayList<>();
        for (E e : data()) {
            Object v = RealmStore.get(e, RealmStore.field(e.getClass(), fieldName));
            if (v != null) values.add(v instanceof Integer || v instanceof Short || v instanceof Byte ? ((Number) v).longValue() : v);
        }
        return values;
    }

    public Number min(String fieldName) {
        Object best = null;
        for (Object v : numbers(fieldName)) if (best == null || RealmQuery.compare(v, best) < 0) best = v;
        return (Number) best;
    }

    public Number max(String fieldName) {
        Object best = null;
        for (Object v : numbers(fieldName)) if (best == null || RealmQuery.compare(v, best) > 0) best = v;
        return (Number) best;
    }

    public Date minDate(String fieldName) {
        Object best = null;
        for (Object v : numbers(fieldName)) if (best == null || RealmQuery.compare(v, best) < 0) best = v;
        return (Date) best;
    }

    public Date maxDate(String fieldName) {
        Object best = null;
        for (Object v : numbers(fieldName)) if (best == null || RealmQuery.compare(v, best) > 0) best = v;
        return (Date) best;
    }

    public Number sum(String fieldName) {
        long whole = 0;
        double fraction = 0;
        boolean decimal = false;
        for (Object v : numbers(fieldName)) {
            if (v instanceof Long) whole += (Long) v;
            else {
                fraction += ((Number) v).doubleValue();
                decimal = true;
            }
        }
        return decimal ? (Number) (whole + fraction) : (Number) whole;
    }

    public double average(String fieldName) {
        List<Object> values = numbers(fieldName);
        return values.isEmpty() ? 0 : sum(fieldName).doubleValue() / values.size();
    }

    // ---- notifications

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        realm.checkIfValid();
        realm.store.addListener(realm, this, listener, () -> listener.onChange(this));
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.store.removeListeners(this, listener);
    }

    public void removeAllChangeListeners() {
        realm.store.removeListeners(this, null);
    }

    /** Emits these results now and after every commit that changes the realm, until disposed. */
    public Flowable<RealmResults<E>> asFlowable() {
        return Flowable.create(emitter -> {
            RealmChangeListener<RealmResults<E>> listener = results -> {
                if (!emitter.isCancelled()) emitter.onNext(results);
            };
            addChangeListener(listener);
            emitter.setCancellable(() -> removeChangeListener(listener));
            emitter.onNext(this);
        }, BackpressureStrategy.LATEST);
    }

    @Override
    public String toString() {
        return "RealmResults<" + clazz.getSimpleName() + ">" + Arrays.toString(data().toArray());
    }
}
