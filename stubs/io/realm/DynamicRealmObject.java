// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** An object read by field name, as a migration sees it. */
public class DynamicRealmObject {
    final RealmObjectSchema schema;
    final Map<String, Object> values = new HashMap<>();

    DynamicRealmObject(RealmObjectSchema schema) {
        this.schema = schema;
        for (Map.Entry<String, RealmObjectSchema.Property> e : schema.fields.entrySet()) {
            values.put(e.getKey(), RealmObjectSchema.defaultValue(e.getValue()));
        }
    }

    Object get(String fieldName) {
        schema.property(fieldName);
        return values.get(fieldName);
    }

    private Object notNull(String fieldName) {
        Object v = get(fieldName);
        if (v == null) throw new IllegalArgumentException("Field '" + fieldName + "' contains a null value.");
        return v;
    }

    public boolean isNull(String fieldName) {
        return get(fieldName) == null;
    }

    public boolean getBoolean(String fieldName) {
        return (Boolean) notNull(fieldName);
    }

    /**
     * Any stored number is converted, so a float field is truncated here; real Realm rejects
     * reading a field as another type.
     */
    public int getInt(String fieldName) {
        return ((Number) notNull(fieldName)).intValue();
    }

    public String getString(String fieldName) {
        return (String) get(fieldName);
    }

    public Date getDate(String fieldName) {
        return (Date) get(fieldName);
    }

    public byte[] getBlob(String fieldName) {
        return (byte[]) get(fieldName);
    }

    @SuppressWarnings("unchecked")
    public RealmList<DynamicRealmObject> getList(String fieldName) {
        if (schema.property(fieldName).type != RealmFieldType.LIST) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a list of objects.");
        }
        return (RealmList<DynamicRealmObject>) values.get(fieldName);
    }

    /** Sets a field, converting numbers and dates to the field's type as Realm does. */
    public void set(String fieldName, Object value) {
        RealmObjectSchema.Property p = schema.property(fieldName);
        if (value == null) {
            setNull(fieldName);
            return;
        }
        switch (p.type) {
            case INTEGER: value = ((Number) RealmStore.coerce(value, long.class)); break;
            case FLOAT: value = RealmStore.coerce(value, float.class); break;
            case DOUBLE: value = RealmStore.coerce(value, double.class); break;
            case BOOLEAN: value = RealmStore.coerce(value, boolean.class); break;
            case DATE: value = RealmStore.coerce(value, Date.class); break;
            case OBJECT:
                if (!(value instanceof DynamicRealmObject) || !((DynamicRealmObject) value).schema.className.equals(p.target)) {
                    throw new IllegalArgumentException("Type of object is wrong for field '" + fieldName + "'");
                }
                break;
            default: break;
        }
        values.put(fieldName, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, value);
    }

    public void setNull(String fieldName) {
        RealmObjectSchema.Property p = schema.property(fieldName);
        if (p.required) throw new IllegalArgumentException("Field '" + fieldName + "' is required and cannot be set to null.");
        values.put(fieldName, p.type == RealmFieldType.LIST ? new RealmList<>() : null);
    }

    /**
     * Prints the class name and the value map, not Realm's own dynamic format.
     */
    @Override
    public String toString() {
        return schema.className + values;
    }
}
