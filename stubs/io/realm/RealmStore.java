// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on: the object store behind one realm file.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Managed objects are the model instances themselves, kept in one list per class. The file holds
 * {"version", "schema": {class: {"class", "fields"}}, "tables": {class: [rows]}}; a link is the row
 * index of its target in the target's table.
 */
final class RealmStore {
    private static final Map<String, RealmStore> OPEN = new HashMap<>();
    private static final Map<Object, Object> OTHER_OWNERS = Collections.synchronizedMap(new IdentityHashMap<>());
    static final Object DELETED = new Object();

    final RealmConfiguration configuration;
    final File file;
    final ReentrantLock writeLock = new ReentrantLock();
    private int refs;
    volatile boolean closed;
    /** Bumped on every change of table membership, commit and cancel; results re-run their query when it moves. */
    volatile long mods;

    private final Map<String, Class<?>> classes = new LinkedHashMap<>();
    private final Map<String, List<Object>> tables = new LinkedHashMap<>();
    private final Map<String, Map<Object, Object>> keys = new HashMap<>();
    private JSONObject committed;
    private String committedText = "";
    private Map<String, List<Object>> snapshot;
    private final List<Object> removedInTransaction = new ArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private RealmStore(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.file = new File(configuration.getPath());
    }

    // ---- opening, closing, files

    static RealmStore open(RealmConfiguration configuration) {
        synchronized (OPEN) {
            RealmStore store = OPEN.get(configuration.getPath());
            if (store == null) {
                store = new RealmStore(configuration);
                store.load();
                OPEN.put(configuration.getPath(), store);
            } else if (configuration.getSchemaVersion() < store.committed.optLong("version")) {
                throw new IllegalArgumentException("Provided schema version " + configuration.getSchemaVersion()
                        + " is less than last set version " + store.committed.optLong("version") + ".");
            }
            store.refs++;
            return store;
        }
    }

    void release() {
        synchronized (OPEN) {
            if (--refs == 0) {
                OPEN.remove(configuration.getPath());
                closed = true;
                listeners.clear();
            }
        }
    }

    /**
     * Realm keeps its data in a binary file and reports an unreadable one with RealmFileException;
     * this store reads and writes JSON text, so a real Realm file fails here with
     * IllegalStateException.
     */
    static JSONObject read(File file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read realm file " + file, e);
        }
    }

    static void write(File file, String text) {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write realm file " + file, e);
        }
    }

    private void load() {
        long version = configuration.getSchemaVersion();
        JSONObject root = file.exists() ? read(file) : null;
        if (root != null) {
            long stored = root.optLong("version");
            if (version < stored) {
                throw new IllegalArgumentException("Provided schema version " + version
                        + " is less than last set version " + stored + ".");
            }
            if (version > stored) {
                DynamicRealm dynamic = new DynamicRealm(configuration, root);
                // The stored schema is never compared with the model classes, so a changed model
                // opens without error; Realm throws RealmMigrationNeededException when the schema
                // differs and no migration handles it.
                if (configuration.getMigration() != null) {
                    configuration.getMigration().migrate(dynamic, stored, version);
                }
                root = dynamic.toJson(version);
                write(file, root.toString());
            }
        }
        if (root == null) {
            root = new JSONObject();
            put(root, "version", version);
            put(root, "schema", new JSONObject());
            put(root, "tables", new JSONObject());
        }
        committed = root;
        committedText = root.toString();
        materialize(root);
    }

    /** Builds the model instances of every class whose Java class is known, then fills their fields. */
    private void materialize(JSONObject root) {
        JSONObject schema = root.optJSONObject("schema");
        JSONObject rows = root.optJSONObject("tables");
        for (Iterator<String> it = schema.keys(); it.hasNext(); ) {
            String name = it.next();
            String javaName = schema.optJSONObject(name).optString("class", "");
            if (!javaName.isEmpty()) {
                try {
                    classes.put(name, Class.forName(javaName, true, RealmStore.class.getClassLoader()));
                } catch (ClassNotFoundException ignored) {
                    // resolved below through links or the modules' packages
                }
            }
        }
        boolean found = true;
        while (found) {
            found = false;
            for (Class<?> c : new ArrayList<>(classes.values())) {
                for (Field f : fields(c)) {
                    Class<?> target = linkTarget(f);
                    if (target != null && schema.has(tableName(target)) && !classes.containsKey(tableName(target))) {
                        classes.put(tableName(target), target);
                        found = true;
                    }
                }
            }
        }
        for (Iterator<String> it = schema.keys(); it.hasNext(); ) {
            String name = it.next();
            for (Object module : configuration.modules) {
                if (classes.containsKey(name)) break;
                try {
                    classes.put(name, Class.forName(module.getClass().getPackage().getName() + "." + name,
                            true, RealmStore.class.getClassLoader()));
                } catch (ClassNotFoundException ignored) {
                    // stays raw: its rows are written back as they were read
                }
            }
        }
        for (Map.Entry<String, Class<?>> e : classes.entrySet()) {
            JSONArray r = rows.optJSONArray(e.getKey());
            List<Object> list = new ArrayList<>();
            for (int i = 0; r != null && i < r.length(); i++) {
                Object o = newInstance(e.getValue());
                setOwner(o, this);
                list.add(o);
            }
            tables.put(e.getKey(), list);
        }
        fillAll(rows);
    }

    private void fillAll(JSONObject rows) {
        for (Map.Entry<String, List<Object>> e : tables.entrySet()) {
            JSONArray r = rows.optJSONArray(e.getKey());
            for (int i = 0; r != null && i < r.length() && i < e.getValue().size(); i++) {
                fill(e.getValue().get(i), r.optJSONObject(i));
            }
        }
        keys.clear();
    }

    private void fill(Object o, JSONObject row) {
        for (Field f : fields(o.getClass())) {
            if (!row.has(f.getName())) continue;
            Object v = row.opt(f.getName());
            Class<?> target = linkTarget(f);
            try {
                if (RealmList.class.isAssignableFrom(f.getType())) {
                    RealmList<Object> list = new RealmList<>();
                    list.store = this;
                    JSONArray a = v instanceof JSONArray ? (JSONArray) v : new JSONArray();
                    for (int i = 0; i < a.length(); i++) {
                        Object e = target != null ? row(target, a.opt(i)) : coerce(fromJson(a.opt(i)), listElement(f));
                        if (e != null) list.add(e);
                    }
                    f.set(o, list);
                } else if (target != null) {
                    f.set(o, row(target, v));
                } else {
                    Object value = coerce(fromJson(v), f.getType());
                    if (value != null || !f.getType().isPrimitive()) f.set(o, value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Object row(Class<?> target, Object index) {
        List<Object> t = tables.get(tableName(target));
        if (!(index instanceof Number) || t == null) return null;
        int i = ((Number) index).intValue();
        return i >= 0 && i < t.size() ? t.get(i) : null;
    }

    // ---- the model classes, read by reflection

    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    static String tableName(Class<?> c) {
        return c.getSimpleName();
    }

    static synchronized List<Field> fields(Class<?> c) {
        List<Field> list = FIELDS.get(c);
        if (list == null) {
            list = new ArrayList<>();
            // Fields of superclasses up to RealmObject are collected, so model inheritance works
            // here, although Realm model classes don't support it.
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                            || f.getName().contains("$") || f.isAnnotationPresent(Ignore.class) || typeOf(f) == null) {
                        continue;
                    }
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            FIELDS.put(c, list);
        }
        return list;
    }

    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + tableName(c));
    }

    static Field primaryKey(Class<?> c) {
        for (Field f : fields(c)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        }
        return null;
    }

    static Object get(Object o, Field f) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object o, Field f, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Class<?> listElement(Field f) {
        if (f.getGenericType() instanceof ParameterizedType) {
            java.lang.reflect.Type t = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            if (t instanceof Class) return (Class<?>) t;
            if (t instanceof java.lang.reflect.WildcardType) {
                java.lang.reflect.Type u = ((java.lang.reflect.WildcardType) t).getUpperBounds()[0];
                if (u instanceof Class) return (Class<?>) u;
            }
        }
        return Object.class;
    }

    /** The model class a link or link-list field points at, or null for other fields. */
    static Class<?> linkTarget(Field f) {
        Class<?> t = RealmList.class.isAssignableFrom(f.getType()) ? listElement(f) : f.getType();
        return RealmModel.class.isAssignableFrom(t) ? t : null;
    }

    static RealmFieldType typeOf(Field f) {
        if (RealmList.class.isAssignableFrom(f.getType())) {
            Class<?> e = listElement(f);
            if (RealmModel.class.isAssignableFrom(e)) return RealmFieldType.LIST;
            RealmFieldType t = scalarType(e);
            return t == null ? null : RealmFieldType.valueOf(t.name() + "_LIST");
        }
        if (RealmModel.class.isAssignableFrom(f.getType())) return RealmFieldType.OBJECT;
        return scalarType(f.getType());
    }

    static RealmFieldType scalarType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class) return RealmFieldType.INTEGER;
        if (t == boolean.class || t == Boolean.class) return RealmFieldType.BOOLEAN;
        if (t == String.class) return RealmFieldType.STRING;
        if (t == byte[].class) return RealmFieldType.BINARY;
        if (t == Date.class) return RealmFieldType.DATE;
        if (t == float.class || t == Float.class) return RealmFieldType.FLOAT;
        if (t == double.class || t == Double.class) return RealmFieldType.DOUBLE;
        return null;
    }

    static Object newInstance(Class<?> c) {
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A Realm model needs a constructor without arguments: " + c.getName(), e);
        }
    }

    // ---- values in the file

    static Object toJson(Object v) {
        if (v == null) return JSONObject.NULL;
        if (v instanceof Date) return ((Date) v).getTime();
        if (v instanceof byte[]) return Base64.getEncoder().encodeToString((byte[]) v);
        if (v instanceof Float && (((Float) v).isNaN() || ((Float) v).isInfinite())) return v.toString();
        if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite())) return v.toString();
        return v;
    }

    static Object fromJson(Object v) {
        return v == null || v == JSONObject.NULL ? null : v;
    }

    /** Converts a file or query value to the Java type of a field. */
    static Object coerce(Object v, Class<?> t) {
        if (v == null) return null;
        if (t == int.class || t == Integer.class) return number(v).intValue();
        if (t == long.class || t == Long.class) return number(v).longValue();
        if (t == short.class || t == Short.class) return number(v).shortValue();
        if (t == byte.class || t == Byte.class) return number(v).byteValue();
        if (t == float.class || t == Float.class) return number(v).floatValue();
        if (t == double.class || t == Double.class) return number(v).doubleValue();
        if (t == boolean.class || t == Boolean.class) return v instanceof Boolean ? v : Boolean.parseBoolean(v.toString());
        if (t == Date.class) return v instanceof Date ? v : new Date(number(v).longValue());
        if (t == byte[].class) return v instanceof byte[] ? v : Base64.getDecoder().decode(v.toString());
        if (t == String.class) return v.toString();
        return v;
    }

    private static Number number(Object v) {
        return v instanceof Number ? (Number) v : Double.valueOf(v.toString());
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- ownership

    static Object owner(Object o) {
        return o instanceof RealmObject ? ((RealmObject) o).realmOwner : OTHER_OWNERS.get(o);
    }

    static void setOwner(Object o, Object owner) {
        if (o instanceof RealmObject) {
            ((RealmObject) o).realmOwner = owner;
        } else if (owner == null) {
            OTHER_OWNERS.remove(o);
        } else {
            OTHER_OWNERS.put(o, owner);
        }
    }

    static boolean isValid(Object o) {
        Object owner = owner(o);
        return owner == null || (owner instanceof RealmStore && !((RealmStore) owner).closed);
    }

    // ---- tables

    private List<Object> table(Class<?> c) {
        String name = tableName(c);
        List<Object> t = tables.get(name);
        if (t == null) {
            t = new ArrayList<>();
            tables.put(name, t);
            classes.put(name, c);
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> all(Class<E> c) {
        return new ArrayList<>((List<E>) table(c));
    }

    synchronized boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    /**
     * Changing the primary key of a managed object is not blocked here, unlike Realm, which throws
     * RealmException; this index then keeps the old value until a delete or a refill clears it.
     */
    private Map<Object, Object> keyIndex(Class<?> c) {
        Map<Object, Object> index = keys.get(tableName(c));
        if (index == null) {
            index = new HashMap<>();
            Field pk = primaryKey(c);
            for (Object o : table(c)) index.put(key(get(o, pk)), o);
            keys.put(tableName(c), index);
        }
        return index;
    }

    private static Object key(Object v) {
        return v instanceof Number && !(v instanceof Float || v instanceof Double) ? ((Number) v).longValue() : v;
    }

    synchronized Object findByKey(Class<?> c, Object value) {
        return primaryKey(c) == null ? null : keyIndex(c).get(key(value));
    }

    /**
     * Only manage and delete check this; managed objects are plain instances, so a direct field
     * write outside a transaction goes unnoticed and is saved at the next commit, while Realm
     * throws IllegalStateException.
     */
    void requireWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    synchronized void manage(Object o) {
        requireWrite();
        Field pk = primaryKey(o.getClass());
        if (pk != null) {
            Map<Object, Object> index = keyIndex(o.getClass());
            if (index.containsKey(key(get(o, pk)))) {
                throw new IllegalArgumentException("Primary key value already exists: " + get(o, pk));
            }
            index.put(key(get(o, pk)), o);
        }
        table(o.getClass()).add(o);
        setOwner(o, this);
        mods++;
    }

    synchronized void delete(Collection<?> objects) {
        requireWrite();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object o : objects) {
            if (owner(o) != this) throw new IllegalStateException("Object is not managed by this Realm or was deleted");
            gone.add(o);
        }
        for (Object o : gone) {
            table(o.getClass()).remove(o);
            setOwner(o, DELETED);
            removedInTransaction.add(o);
            keys.remove(tableName(o.getClass()));
        }
        mods++;
    }

    synchronized void deleteAll(Class<?> c) {
        delete(new ArrayList<>(table(c)));
    }

    synchronized void deleteEverything() {
        for (Class<?> c : new ArrayList<>(classes.values())) deleteAll(c);
    }

    /** Copies an unmanaged object graph in, reusing (and with update, overwriting) objects found by primary key. */
    @SuppressWarnings("unchecked")
    synchronized <E> E copyIn(E o, boolean update, Map<Object, Object> done) {
        if (o == null) return null;
        if (owner(o) == this) return o;
        if (done.containsKey(o)) return (E) done.get(o);
        Class<?> c = o.getClass();
        Field pk = primaryKey(c);
        Object target = pk == null ? null : findByKey(c, get(o, pk));
        if (target != null && !update) {
            throw new IllegalArgumentException("Primary key value already exists: " + get(o, pk));
        }
        boolean fresh = target == null;
        if (fresh) {
            target = newInstance(c);
            if (pk != null) set(target, pk, get(o, pk));
            manage(target);
        }
        done.put(o, target);
        for (Field f : fields(c)) {
            if (f == pk && !fresh) continue;
            set(target, f, copyValue(get(o, f), f, update, done));
        }
        return (E) target;
    }

    private Object copyValue(Object v, Field f, boolean update, Map<Object, Object> done) {
        if (v == null) return null;
        Class<?> target = linkTarget(f);
        if (v instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            list.store = this;
            for (Object e : (RealmList<?>) v) list.add(target == null ? e : copyIn(e, update, done));
            return list;
        }
        return target != null ? copyIn(v, update, done) : v instanceof byte[] ? ((byte[]) v).clone() : v;
    }

    // ---- transactions

    void begin() {
        // A nested begin on the same thread is let through and keeps the first snapshot, whereas
        // Realm's beginTransaction throws IllegalStateException inside a transaction.
        writeLock.lock();
        if (writeLock.getHoldCount() == 1) {
            synchronized (this) {
                snapshot = new LinkedHashMap<>();
                for (Map.Entry<String, List<Object>> e : tables.entrySet()) {
                    snapshot.put(e.getKey(), new ArrayList<>(e.getValue()));
                }
                removedInTransaction.clear();
            }
        }
    }

    void commit() {
        requireWrite();
        boolean changed;
        try {
            synchronized (this) {
                JSONObject root = toJson();
                String text = root.toString();
                changed = !text.equals(committedText);
                if (changed) write(file, text);
                committed = root;
                committedText = text;
                removedInTransaction.clear();
                snapshot = null;
                mods++;
            }
        } finally {
            writeLock.unlock();
        }
        if (changed) notifyListeners();
    }

    void cancel() {
        requireWrite();
        try {
            synchronized (this) {
                for (Map.Entry<String, List<Object>> e : tables.entrySet()) {
                    // Objects created in the cancelled transaction end up unmanaged, so their
                    // isValid() returns true, whereas Realm invalidates them.
                    for (Object o : e.getValue()) setOwner(o, null);
                    e.getValue().clear();
                    List<Object> before = snapshot.get(e.getKey());
                    if (before != null) e.getValue().addAll(before);
                }
                for (List<Object> t : tables.values()) {
                    for (Object o : t) setOwner(o, this);
                }
                fillAll(committed.optJSONObject("tables"));
                removedInTransaction.clear();
                snapshot = null;
                mods++;
            }
        } finally {
            writeLock.unlock();
        }
    }

    /** Pulls in unmanaged objects linked from managed ones and drops links to deleted ones. */
    private void fixLinks() {
        // Links to deleted objects are cleared, and list entries removed, only here at commit;
        // Realm removes them at the moment of deletion, so until the commit a managed object may
        // still reach a deleted one.
        List<Object> work = new ArrayList<>();
        for (List<Object> t : tables.values()) work.addAll(t);
        while (!work.isEmpty()) {
            Object o = work.remove(work.size() - 1);
            for (Field f : fields(o.getClass())) {
                if (linkTarget(f) == null) continue;
                Object v = get(o, f);
                if (v instanceof RealmList) {
                    RealmList<?> list = (RealmList<?>) v;
                    list.store = this;
                    for (Iterator<?> it = list.iterator(); it.hasNext(); ) {
                        Object e = it.next();
                        if (e == null || owner(e) == DELETED) it.remove();
                        else if (owner(e) == null) adopt(e, work);
                    }
                } else if (v != null && owner(v) == DELETED) {
                    set(o, f, null);
                } else if (v != null && owner(v) == null) {
                    adopt(v, work);
                }
            }
        }
    }

    private void adopt(Object o, List<Object> work) {
        Field pk = primaryKey(o.getClass());
        Object existing = pk == null ? null : findByKey(o.getClass(), get(o, pk));
        if (existing != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + get(o, pk));
        }
        manage(o);
        work.add(o);
    }

    private JSONObject toJson() {
        fixLinks();
        JSONObject oldSchema = committed.optJSONObject("schema");
        JSONObject oldRows = committed.optJSONObject("tables");
        JSONObject schema = new JSONObject();
        JSONObject rows = new JSONObject();
        for (Iterator<String> it = oldSchema.keys(); it.hasNext(); ) {
            String name = it.next();
            if (!classes.containsKey(name)) {
                put(schema, name, oldSchema.opt(name));
                put(rows, name, oldRows.opt(name));
            }
        }
        Map<Object, Integer> index = new IdentityHashMap<>();
        for (List<Object> t : tables.values()) {
            for (int i = 0; i < t.size(); i++) index.put(t.get(i), i);
        }
        for (Map.Entry<String, Class<?>> e : classes.entrySet()) {
            put(schema, e.getKey(), schemaOf(e.getValue()));
            JSONArray array = new JSONArray();
            for (Object o : tables.get(e.getKey())) {
                JSONObject row = new JSONObject();
                for (Field f : fields(e.getValue())) {
                    Object v = get(o, f);
                    boolean link = linkTarget(f) != null;
                    if (v instanceof RealmList) {
                        JSONArray a = new JSONArray();
                        for (Object x : (RealmList<?>) v) a.put(link ? index.get(x) : toJson(x));
                        v = a;
                    } else {
                        v = link ? (v == null ? JSONObject.NULL : index.get(v)) : toJson(v);
                    }
                    put(row, f.getName(), v);
                }
                array.put(row);
            }
            put(rows, e.getKey(), array);
        }
        JSONObject root = new JSONObject();
        put(root, "version", committed.optLong("version"));
        put(root, "schema", schema);
        put(root, "tables", rows);
        return root;
    }

    private static JSONObject schemaOf(Class<?> c) {
        JSONObject fields = new JSONObject();
        for (Field f : fields(c)) {
            JSONObject p = new JSONObject();
            put(p, "type", typeOf(f).name());
            Class<?> target = linkTarget(f);
            if (target != null) put(p, "target", tableName(target));
            boolean pk = f.isAnnotationPresent(PrimaryKey.class);
            put(p, "primaryKey", pk);
            // The @Index annotation is not read, so only a primary key is recorded as indexed,
            // unlike Realm, which indexes fields marked @Index.
            put(p, "indexed", pk);
            put(p, "required", f.getType().isPrimitive() || f.isAnnotationPresent(Required.class));
            put(fields, f.getName(), p);
        }
        JSONObject o = new JSONObject();
        put(o, "class", c.getName());
        put(o, "fields", fields);
        return o;
    }

    // ---- change listeners

    private static final class Listener {
        final Object owner;
        final Object key;
        final Runnable action;
        final Looper looper;
        final Realm realm;

        Listener(Realm realm, Object owner, Object key, Runnable action) {
            this.realm = realm;
            this.owner = owner;
            this.key = key;
            this.action = action;
            this.looper = Looper.myLooper();
        }
    }

    void addListener(Realm realm, Object owner, Object key, Runnable action) {
        listeners.add(new Listener(realm, owner, key, action));
    }

    void removeListeners(Object owner, Object key) {
        for (Listener l : listeners) {
            if ((owner == null || l.owner == owner || l.realm == owner) && (key == null || l.key == key)) {
                listeners.remove(l);
            }
        }
    }

    private void notifyListeners() {
        for (Listener l : listeners) {
            Runnable run = () -> {
                if (listeners.contains(l) && !closed) l.action.run();
            };
            // A listener added on a thread without a Looper runs at once on the committing thread;
            // Realm refuses to add such listeners and throws IllegalStateException.
            if (l.looper != null) new Handler(l.looper).post(run);
            else run.run();
        }
    }

    // ---- whole files

    static boolean compact(RealmConfiguration configuration) {
        synchronized (OPEN) {
            if (OPEN.containsKey(configuration.getPath())) return false;
            File file = new File(configuration.getPath());
            if (file.exists()) write(file, read(file).toString());
            return true;
        }
    }
}
