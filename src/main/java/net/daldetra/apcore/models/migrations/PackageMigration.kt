package net.daldetra.apcore.models.migrations

import io.realm.DynamicRealm
import io.realm.RealmMigration

import logging.util.Logger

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
                schema?.a("Package")?.let {
                    // Each change is guarded by a check on the same name, so the block can run
                    // again.
                    if (!it.e("title")) {
                        it.b("title")
                    }
                    if (!it.e("x")) {
                        it.b("x")
                    }
                    if (!it.e("y")) {
                        it.b("y")
                    }
                    if (!it.e("t")) {
                        it.b("t")
                    }
                    if (!it.e("l")) {
                        it.b("l")
                    }
                    if (!it.e("b")) {
                        it.b("b")
                    }
                    if (!it.e("r")) {
                        it.b("r")
                    }
                    if (!it.e("rawState")) {
                        it.b("rawState")
                    }
                    if (!it.e("rawStatus")) {
                        it.b("rawStatus")
                    }
                }
            } catch (ex: Exception) {
                Logger.error(ex, "Error migrating package database from ${oldVersion} to ${newVersion}")
            }
        } else if (newVersion <= 4) {
            try {
                schema?.a("Package")?.let {
                    it.addField("photoUrl", String::class.java)
                }
            } catch (ex: Exception) {
                Logger.error(ex, "Error migrating package database from ${oldVersion} to ${newVersion}")
            }
        }
    }
}
