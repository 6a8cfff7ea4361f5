// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
