// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.LinkedHashSet;

/** One class of a realm as a migration sees it: its fields and its objects. */
public class RealmObjectSchema {
    static final class Property {
        RealmFieldType type;
        String target;
        boolean primaryKey;
        boolean indexed;
        boolean required;
    }

    final DynamicRealm realm;
    final String className;
    /** The Java model class recorded in the file, if any. */
    String javaClass;
    final Map<String, Property> fields = new LinkedHashMap<>();
    final List<DynamicRealmObject> objects = new ArrayList<>();

    RealmObjectSchema(DynamicRealm realm, String className) {
        this.realm = realm;
        this.className = className;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    Set<String> getFieldNames() {
        return new LinkedHashSet<>(fields.keySet());
    }

    Property property(String fieldName) {
        Property p = fields.get(fieldName);
        if (p == null) throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        return p;
    }

    static Object defaultValue(Property p) {
        if (p.type == RealmFieldType.LIST || p.type.name().endsWith("_LIST")) return new RealmList<>();
        if (!p.required) return null;
        switch (p.type) {
            case INTEGER: return 0L;
            case FLOAT: return 0f;
            case DOUBLE: return 0d;
            case BOOLEAN: return false;
            case STRING: return "";
            case DATE: return new Date(0);
            case BINARY: return new byte[0];
            default: return null;
        }
    }

    private RealmObjectSchema add(String fieldName, Property p) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, p);
        for (DynamicRealmObject o : objects) o.values.put(fieldName, defaultValue(p));
        return this;
    }

    /**
     * Unlike Realm, the field name is not validated here, and PRIMARY_KEY does not reject a class
     * that already has a primary key.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        Property p = new Property();
        p.type = RealmStore.scalarType(fieldType);
        if (p.type == null) throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldName + "(" + fieldType + ")");
        p.required = fieldType.isPrimitive();
        for (FieldAttribute a : attributes) {
            if (a == FieldAttribute.REQUIRED) p.required = true;
            if (a == FieldAttribute.INDEXED) p.indexed = true;
            if (a == FieldAttribute.PRIMARY_KEY) {
                p.primaryKey = true;
                p.indexed = true;
            }
        }
        return add(fieldName, p);
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        Property p = new Property();
        p.type = RealmFieldType.OBJECT;
        p.target = objectSchema.className;
        return add(fieldName, p);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        Property p = new Property();
        p.type = RealmFieldType.LIST;
        p.target = objectSchema.className;
        return add(fieldName, p);
    }

    public RealmObjectSchema removeField(String fieldName) {
        property(fieldName);
        fields.remove(fieldName);
        for (DynamicRealmObject o : objects) o.values.remove(fieldName);
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        Property p = property(currentFieldName);
        if (fields.containsKey(newFieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + newFieldName);
        }
        Map<String, Property> renamed = new LinkedHashMap<>();
        for (Map.Entry<String, Property> e : fields.entrySet()) {
            renamed.put(e.getKey().equals(currentFieldName) ? newFieldName : e.getKey(), e.getValue());
        }
        fields.clear();
        fields.putAll(renamed);
        for (DynamicRealmObject o : objects) o.values.put(newFieldName, o.values.remove(currentFieldName));
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public RealmFieldType getFieldType(String fieldName) {
        return property(fieldName).type;
    }

    public RealmObjectSchema addIndex(String fieldName) {
        Property p = property(fieldName);
        if (p.indexed) throw new IllegalStateException("Field is already indexed: " + fieldName);
        p.indexed = true;
        return this;
    }

    public boolean hasIndex(String fieldName) {
        return property(fieldName).indexed;
    }

    /** Making a field required turns its nulls into the default value. */
    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        Property p = property(fieldName);
        if (p.type == RealmFieldType.OBJECT || p.type == RealmFieldType.LIST) {
            throw new IllegalArgumentException("Cannot modify the required state for RealmObject references: " + fieldName);
        }
        p.required = !nullable;
        for (DynamicRealmObject o : objects) {
            if (p.required && o.values.get(fieldName) == null) o.values.put(fieldName, defaultValue(p));
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        if (function != null) {
            for (DynamicRealmObject o : new ArrayList<>(objects)) function.apply(o);
        }
        return this;
    }
}
