// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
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
        // Always true here because every query runs synchronously; in Realm, results from
        // findAllAsync() report false until they are loaded.
        return true;
    }

    public boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(0);
    }

    public E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(size() - 1);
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

    // ---- aggregates: whole numbers come back as Long, as in Realm

    // ---- notifications

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        realm.checkIfValid();
        // The listener fires after every commit that changed the stored data, even if these
        // results stayed the same; Realm notifies a results listener only when the results change.
        realm.store.addListener(realm, this, listener, () -> listener.onChange(this));
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        // A null listener removes every listener of these results here, whereas Realm throws
        // IllegalArgumentException for null.
        realm.store.removeListeners(this, listener);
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
