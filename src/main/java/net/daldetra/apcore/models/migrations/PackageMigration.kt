/*
 * Migrates the Package class of a package realm in two steps. The first indexes the title,
 * position, bounds, state and status fields, and the second adds a nullable photoUrl string. Each
 * step has its own try block, so a failure is logged with both versions and the next step still
 * runs.
 */
package net.daldetra.apcore.models.migrations

import io.realm.DynamicRealm
import io.realm.RealmMigration

import net.daldetra.aputils.log.Logger

/**
 * Each step runs when oldVersion is below the version that brought it, so a realm from version 1
 * gets the indexes of version 3 and then the photoUrl of version 4.
 */
object PackageMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        if (realm == null) {
            return
        }

        val schema = realm.schema

        // The hasIndex checks skip fields that already have an index, so only the missing indexes
        // are added.
        if (oldVersion < 3) {
            try {
                schema?.get("Package")?.let {
                    if (!it.hasIndex("title")) {
                        it.addIndex("title")
                    }
                    if (!it.hasIndex("x")) {
                        it.addIndex("x")
                    }
                    if (!it.hasIndex("y")) {
                        it.addIndex("y")
                    }
                    if (!it.hasIndex("t")) {
                        it.addIndex("t")
                    }
                    if (!it.hasIndex("l")) {
                        it.addIndex("l")
                    }
                    if (!it.hasIndex("b")) {
                        it.addIndex("b")
                    }
                    if (!it.hasIndex("r")) {
                        it.addIndex("r")
                    }
                    if (!it.hasIndex("rawState")) {
                        it.addIndex("rawState")
                    }
                    if (!it.hasIndex("rawStatus")) {
                        it.addIndex("rawStatus")
                    }
                }
            } catch (ex: Exception) {
                Logger.error(ex, "Error migrating package database from ${oldVersion} to ${newVersion}")
            }
        }
        // photoUrl is added without REQUIRED, so existing packages get it as a nullable field. An
        // exception here is logged and not rethrown, which lets the migration finish.
        if (oldVersion < 4) {
            try {
                schema?.get("Package")?.let {
                    it.addField("photoUrl", String::class.java)
                }
            } catch (ex: Exception) {
                Logger.error(ex, "Error migrating package database from ${oldVersion} to ${newVersion}")
            }
        }
    }
}
