// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** One instance per getInstance call; instances of the same file share one store. */
public class Realm implements Closeable {
    static volatile Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final ExecutorService WRITER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "realm-async-transaction");
        t.setDaemon(true);
        return t;
    });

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
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration c = getDefaultConfiguration();
        if (c == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return new Realm(c);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        return new Realm(configuration);
    }

    /** Rewrites the file compactly; false while an instance of it is open. */
    public static boolean compactRealm(RealmConfiguration configuration) {
        return RealmStore.compact(configuration);
    }

    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.delete(configuration);
    }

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

    public long getVersion() {
        return configuration.getSchemaVersion();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) return;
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

    public boolean isEmpty() {
        checkIfValid();
        return store.isEmpty();
    }

    public void refresh() {
        checkIfValid();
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

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        return executeTransactionAsync(transaction, null, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        return executeTransactionAsync(transaction, onSuccess, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        return executeTransactionAsync(transaction, null, onError);
    }

    /** Runs the transaction on a background thread; the callbacks come back on this thread's looper. */
    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                                 Transaction.OnError onError) {
        checkIfValid();
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        Looper looper = Looper.myLooper();
        Future<?> future = WRITER.submit(() -> {
            Throwable failure = null;
            try (Realm background = Realm.getInstance(configuration)) {
                background.executeTransaction(transaction);
            } catch (Throwable e) {
                failure = e;
            }
            Throwable error = failure;
            Runnable callback = () -> {
                if (error == null && onSuccess != null) onSuccess.onSuccess();
                if (error != null && onError != null) onError.onError(error);
            };
            if (looper != null) new Handler(looper).post(callback);
            else callback.run();
        });
        return new RealmAsyncTask() {
            @Override
            public void cancel() {
                future.cancel(false);
            }

            @Override
            public boolean isCancelled() {
                return future.isCancelled();
            }
        };
    }

    // ---- writing objects

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkInTransaction();
        if (RealmStore.primaryKey(clazz) != null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        @SuppressWarnings("unchecked") E object = (E) RealmStore.newInstance(clazz);
        store.manage(object);
        return object;
    }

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

    public void insert(RealmModel object) {
        copy(object, false);
    }

    public void insert(java.util.Collection<? extends RealmModel> objects) {
        for (RealmModel e : objects) copy(e, false);
    }

    public void insertOrUpdate(RealmModel object) {
        copy(object, RealmStore.primaryKey(object.getClass()) != null);
    }

    public void insertOrUpdate(java.util.Collection<? extends RealmModel> objects) {
        for (RealmModel e : objects) insertOrUpdate(e);
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        return copyFromRealm(realmObject, Integer.MAX_VALUE);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject, int maxDepth) {
        checkIfValid();
        if (!RealmObject.isValid(realmObject) || !RealmObject.isManaged(realmObject)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return (E) store.copyOut(realmObject, maxDepth, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        Map<Object, Object> done = new IdentityHashMap<>();
        for (E e : realmObjects) {
            @SuppressWarnings("unchecked") E copy = (E) store.copyOut(e, Integer.MAX_VALUE, done);
            copies.add(copy);
        }
        return copies;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkInTransaction();
        store.deleteAll(clazz);
    }

    public void deleteAll() {
        checkInTransaction();
        store.deleteEverything();
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
