/*
 * The migration for the logger realm; migrate leaves the data unchanged on every version step.
 */
package net.daldetra.apcore

import io.realm.DynamicRealm
import io.realm.RealmMigration

object LoggerMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
    }
}
