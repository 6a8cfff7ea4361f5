// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One reference-counted instance per thread and file: getInstance hands back the thread's open
 * instance, and it closes when its last reference does. Instances of the same file share one store.
 */
public class Realm implements Closeable {
    static volatile Context applicationContext;
    private static final ThreadLocal<Map<String, Realm>> OPEN_ON_THREAD = ThreadLocal.withInitial(ConcurrentHashMap::new);

    private final Map<String, Realm> openOnThread = OPEN_ON_THREAD.get();
    private int references;

    final RealmStore store;
    private final RealmConfiguration configuration;
    private volatile boolean closed;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.open(configuration);
    }

    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        // Keyed by path alone, so a second, different configuration for an open file gets the
        // first one's instance, where real Realm throws.
        Realm realm = OPEN_ON_THREAD.get().computeIfAbsent(configuration.getPath(), path -> new Realm(configuration));
        synchronized (realm) {
            realm.references++;
        }
        return realm;
    }

    /** Rewrites the file compactly; false while an instance of it is open. */
    public static boolean compactRealm(RealmConfiguration configuration) {
        return RealmStore.compact(configuration);
    }

    /**
     * Checks only that the instance is open; unlike real Realm, use from a thread other than the
     * one that opened it is not refused.
     */
    void checkIfValid() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    private void checkInTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public String getPath() {
        return configuration.getPath();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed || --references > 0) return;
        }
        openOnThread.remove(getPath(), this);
        if (inTransaction) cancelTransaction();
        store.removeListeners(this, null);
        closed = true;
        store.release();
    }

    // ---- queries

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz, () -> store.all(clazz));
    }

    // ---- transactions

    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction in " + getPath());
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        store.commit();
    }

    public void cancelTransaction() {
        checkInTransaction();
        inTransaction = false;
        store.cancel();
    }

    public boolean isInTransaction() {
        checkIfValid();
        return inTransaction;
    }

    // ---- writing objects

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        java.lang.reflect.Field pk = RealmStore.primaryKey(clazz);
        if (pk == null) throw new IllegalStateException(clazz.getSimpleName() + " has no primary key defined.");
        @SuppressWarnings("unchecked") E object = (E) RealmStore.newInstance(clazz);
        RealmStore.set(object, pk, RealmStore.coerce(primaryKeyValue, pk.getType()));
        store.manage(object);
        return object;
    }

    private <E> E copy(E object, boolean update) {
        checkInTransaction();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (update && RealmStore.primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return store.copyIn(object, update, new IdentityHashMap<>());
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return copy(object, false);
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E e : objects) copies.add(copy(e, false));
        return copies;
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return copy(object, true);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E e : objects) copies.add(copy(e, true));
        return copies;
    }

    public void insertOrUpdate(RealmModel object) {
        // A null object fails here with NullPointerException from getClass, where real Realm
        // throws IllegalArgumentException.
        copy(object, RealmStore.primaryKey(object.getClass()) != null);
    }

    public void insertOrUpdate(java.util.Collection<? extends RealmModel> objects) {
        for (RealmModel e : objects) insertOrUpdate(e);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkInTransaction();
        store.deleteAll(clazz);
    }

    public void deleteAll() {
        checkInTransaction();
        store.deleteEverything();
    }
}
