// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
