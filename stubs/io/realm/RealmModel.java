// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

/** A model class either extends RealmObject or implements this and carries @RealmClass. */
public interface RealmModel {
}
