// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
