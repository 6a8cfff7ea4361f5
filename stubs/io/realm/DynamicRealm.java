// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/** A realm read by class and field names; the stand-in hands one to RealmMigration.migrate. */
public class DynamicRealm {
    private final RealmConfiguration configuration;
    private final RealmSchema schema = new RealmSchema(this);

    /**
     * Unlike Realm, which keeps data in its native file, this stub loads the whole realm from a
     * JSON document. A first pass makes every class with one blank object per stored row, so the
     * second pass can turn stored row numbers into links to objects that already exist.
     */
    DynamicRealm(RealmConfiguration configuration, JSONObject root) {
        this.configuration = configuration;
        JSONObject classes = root.optJSONObject("schema");
        JSONObject tables = root.optJSONObject("tables");
        for (Iterator<String> it = classes.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONObject c = classes.optJSONObject(name);
            RealmObjectSchema s = schema.create(name);
            s.javaClass = c.optString("class", null);
            JSONObject fields = c.optJSONObject("fields");
            for (Iterator<String> f = fields.keys(); f.hasNext(); ) {
                String field = f.next();
                JSONObject j = fields.optJSONObject(field);
                RealmObjectSchema.Property p = new RealmObjectSchema.Property();
                p.type = RealmFieldType.valueOf(j.optString("type"));
                p.target = j.has("target") ? j.optString("target") : null;
                p.primaryKey = j.optBoolean("primaryKey");
                p.indexed = j.optBoolean("indexed");
                p.required = j.optBoolean("required");
                s.fields.put(field, p);
            }
            JSONArray rows = tables.optJSONArray(name);
            for (int i = 0; rows != null && i < rows.length(); i++) s.objects.add(new DynamicRealmObject(s));
        }
        for (RealmObjectSchema s : schema.classes.values()) {
            JSONArray rows = tables.optJSONArray(s.className);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                DynamicRealmObject o = s.objects.get(i);
                for (Map.Entry<String, RealmObjectSchema.Property> e : s.fields.entrySet()) {
                    Object v = RealmStore.fromJson(row.opt(e.getKey()));
                    RealmObjectSchema.Property p = e.getValue();
                    if (v instanceof JSONArray) {
                        RealmList<Object> list = new RealmList<>();
                        for (int k = 0; k < ((JSONArray) v).length(); k++) {
                            list.add(read(p, p.type == RealmFieldType.LIST ? p.type : RealmFieldType.valueOf(p.type.name().replace("_LIST", "")),
                                    ((JSONArray) v).opt(k)));
                        }
                        o.values.put(e.getKey(), list);
                    } else if (v != null) {
                        o.values.put(e.getKey(), read(p, p.type, v));
                    }
                }
            }
        }
    }

    private Object read(RealmObjectSchema.Property p, RealmFieldType type, Object v) {
        v = RealmStore.fromJson(v);
        if (v == null) return null;
        switch (type) {
            case INTEGER: return RealmStore.coerce(v, long.class);
            case FLOAT: return RealmStore.coerce(v, float.class);
            case DOUBLE: return RealmStore.coerce(v, double.class);
            case DATE: return RealmStore.coerce(v, Date.class);
            case BINARY: return RealmStore.coerce(v, byte[].class);
            case OBJECT:
            case LIST:
                RealmObjectSchema target = schema.get(p.target);
                int i = ((Number) v).intValue();
                // Links are stored as row numbers; a number past the target's rows, or an unknown
                // target class, becomes null rather than an error.
                return target != null && i < target.objects.size() ? target.objects.get(i) : null;
            default: return v;
        }
    }

    /**
     * Links are written back as the linked object's row number, found by identity, so two equal
     * objects stay distinct.
     */
    JSONObject toJson(long version) {
        Map<Object, Integer> index = new IdentityHashMap<>();
        for (RealmObjectSchema s : schema.classes.values()) {
            for (int i = 0; i < s.objects.size(); i++) index.put(s.objects.get(i), i);
        }
        JSONObject classes = new JSONObject();
        JSONObject tables = new JSONObject();
        for (RealmObjectSchema s : schema.classes.values()) {
            JSONObject fields = new JSONObject();
            for (Map.Entry<String, RealmObjectSchema.Property> e : s.fields.entrySet()) {
                JSONObject p = new JSONObject();
                RealmStore.put(p, "type", e.getValue().type.name());
                if (e.getValue().target != null) RealmStore.put(p, "target", e.getValue().target);
                RealmStore.put(p, "primaryKey", e.getValue().primaryKey);
                RealmStore.put(p, "indexed", e.getValue().indexed);
                RealmStore.put(p, "required", e.getValue().required);
                RealmStore.put(fields, e.getKey(), p);
            }
            JSONObject c = new JSONObject();
            if (s.javaClass != null) RealmStore.put(c, "class", s.javaClass);
            RealmStore.put(c, "fields", fields);
            RealmStore.put(classes, s.className, c);
            JSONArray rows = new JSONArray();
            for (DynamicRealmObject o : s.objects) {
                JSONObject row = new JSONObject();
                for (String field : s.fields.keySet()) {
                    Object v = o.values.get(field);
                    if (v instanceof RealmList) {
                        JSONArray a = new JSONArray();
                        for (Object x : (RealmList<?>) v) a.put(x instanceof DynamicRealmObject ? index.get(x) : RealmStore.toJson(x));
                        v = a;
                    } else {
                        v = v instanceof DynamicRealmObject ? index.get(v) : RealmStore.toJson(v);
                    }
                    RealmStore.put(row, field, v == null ? JSONObject.NULL : v);
                }
                rows.put(row);
            }
            RealmStore.put(tables, s.className, rows);
        }
        JSONObject root = new JSONObject();
        RealmStore.put(root, "version", version);
        RealmStore.put(root, "schema", classes);
        RealmStore.put(root, "tables", tables);
        return root;
    }

    public RealmSchema getSchema() {
        return schema;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    /** The primary key must be new to its class. */
    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        RealmObjectSchema s = schema.get(className);
        if (s == null) throw new IllegalArgumentException("Class does not exist in this Realm: " + className);
        String pk = null;
        for (Map.Entry<String, RealmObjectSchema.Property> e : s.fields.entrySet()) {
            if (e.getValue().primaryKey) pk = e.getKey();
        }
        if (pk == null) throw new IllegalStateException(className + " has no primary key defined.");
        DynamicRealmObject o = new DynamicRealmObject(s);
        o.set(pk, primaryKeyValue);
        for (DynamicRealmObject other : s.objects) {
            if (RealmQuery.compare(other.values.get(pk), o.values.get(pk)) == 0) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
        }
        s.objects.add(o);
        return o;
    }
}
