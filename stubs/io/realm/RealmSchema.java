// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/** The classes of a realm as a migration sees them. */
public class RealmSchema {
    private final DynamicRealm realm;
    final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    RealmSchema(DynamicRealm realm) {
        this.realm = realm;
    }

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    public RealmObjectSchema create(String className) {
        if (className == null || className.isEmpty()) throw new IllegalArgumentException("Null or empty class names are not allowed");
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema(realm, className);
        classes.put(className, schema);
        return schema;
    }

    /** Removes the class with its objects, and the fields of other classes that link to it. */
    public void remove(String className) {
        RealmObjectSchema gone = classes.remove(className);
        if (gone == null) throw new IllegalArgumentException("Cannot remove class because it is not in this Realm: " + className);
        for (RealmObjectSchema other : classes.values()) {
            for (String field : other.getFieldNames()) {
                if (className.equals(other.fields.get(field).target)) other.removeField(field);
            }
        }
    }
}
