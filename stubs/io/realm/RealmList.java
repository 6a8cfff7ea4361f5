// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class RealmList<E> extends AbstractList<E> {
    private final List<E> items = new ArrayList<>();
    /** Set once the list belongs to a managed object. */
    RealmStore store;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        items.addAll(Arrays.asList(objects));
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E element) {
        items.add(location, element);
        modCount++;
    }

    @Override
    public E set(int location, E element) {
        return items.set(location, element);
    }

    @Override
    public E remove(int location) {
        modCount++;
        return items.remove(location);
    }

    public boolean isValid() {
        return store == null || !store.closed;
    }

    public E first() {
        return get(0);
    }

    public E last() {
        return get(size() - 1);
    }

    /**
     * Works on an unmanaged list here, querying an in-memory copy by the first element's class;
     * real Realm allows queries only on managed lists.
     */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> where() {
        Class<E> type = (Class<E>) (isEmpty() ? Object.class : get(0).getClass());
        return new RealmQuery<>(null, type, () -> new ArrayList<>(this));
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().sort(fieldName, sortOrder).findAll();
    }

    public boolean deleteAllFromRealm() {
        if (store == null) throw new IllegalStateException("This method is only available in managed mode.");
        Collection<E> all = new ArrayList<>(items);
        store.delete(all);
        clear();
        return !all.isEmpty();
    }
}
