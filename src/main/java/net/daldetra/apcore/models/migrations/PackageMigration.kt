package net.daldetra.apcore.models.migrations

import io.realm.DynamicRealm
import io.realm.RealmMigration

import net.daldetra.aputils.log.Logger

/**
 * Branches on newVersion rather than oldVersion, and they are exclusive. A target of 3 or lower
 * runs the first block, 4 runs the second, and anything above 4 changes nothing.
 */
object PackageMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        if (realm == null) {
            return
        }

        val schema = realm.schema

        if (newVersion <= 3) {
            try {
                schema?.get("Package")?.let {
                    // Each change is guarded by a check on the same name, so the block can run
                    // again.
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
        } else if (newVersion <= 4) {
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
