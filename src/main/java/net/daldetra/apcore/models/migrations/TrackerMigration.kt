/*
 * A Realm migration whose migrate changes nothing for any version step.
 */
package net.daldetra.apcore.models.migrations

import io.realm.DynamicRealm
import io.realm.RealmMigration

object TrackerMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
    }
}
