// Stand-in for Realm (io.realm) on the JVM that Robolectric runs on.
package io.realm;

import java.util.Collections;

/** Model classes extend this (open classes with a constructor without arguments). */
public abstract class RealmObject implements RealmModel {
    /** The store that manages this object, RealmStore.DELETED once deleted, null while unmanaged. */
    transient Object realmOwner;

    public final boolean isValid() {
        return RealmStore.isValid(this);
    }

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        Object owner = RealmStore.owner(object);
        if (!(owner instanceof RealmStore)) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        ((RealmStore) owner).delete(Collections.singletonList(object));
    }
}
