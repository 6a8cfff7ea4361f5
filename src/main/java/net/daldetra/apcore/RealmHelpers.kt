/*
 * Adds AppConfig extension properties that build Realm configurations and open data, package and
 * tracker Realms. Each read of a Realm property builds a fresh configuration and calls
 * Realm.getInstance, so callers get an instance they must close. Names built from app!! throw when
 * app is null. The function-typed vals at the end expose the same properties as values that can be
 * passed around.
 */
package net.daldetra.apcore

import io.realm.Realm
import io.realm.RealmConfiguration
import net.daldetra.apcore.models.ApPackageSchema
import net.daldetra.apcore.models.ApSchema
import net.daldetra.apcore.models.TrackerSchema
import net.daldetra.apcore.models.migrations.PackageMigration
import net.daldetra.apcore.models.migrations.ApMigration
import net.daldetra.apcore.models.migrations.TrackerMigration

/**
 * For an app named "MyApp" this gives "myapp.realm".
 */
val AppConfig.dataRealmName: String
    get() = "${app!!.name.toLowerCase()}.realm"

val AppConfig.dataRealmConfiguration: RealmConfiguration
    get() = RealmConfiguration.Builder()
        .name(dataRealmName)
        .schemaVersion(AppConfig.dataSchemaVersion())
        .migration(ApMigration)
        .modules(ApSchema())
        .build()

val AppConfig.dataRealm: Realm
    get() = Realm.getInstance(dataRealmConfiguration)

/**
 * Unlike the data name, this keeps the app name's case and has no ".realm" suffix, so "MyApp"
 * gives "MyApp_package".
 */
val AppConfig.packageRealmName: String
    get() = "${app!!.name}_package"

val AppConfig.packageRealmConfiguration: RealmConfiguration
    get() = RealmConfiguration.Builder()
        .name(packageRealmName)
        .schemaVersion(AppConfig.packageSchemaVersion())
        .migration(PackageMigration)
        .modules(ApPackageSchema())
        .build()

val AppConfig.packageRealm: Realm
    get() = Realm.getInstance(packageRealmConfiguration)

/**
 * The fixed name "Tracker" means every AppConfig opens the same file, whatever its app.
 */
val AppConfig.trackerRealm: Realm
    get() = Realm.getInstance(
        RealmConfiguration.Builder()
            .name("Tracker")
            .schemaVersion(AppConfig.trackerSchemaVersion())
            .migration(TrackerMigration)
            .modules(TrackerSchema())
            .build()
    )

/**
 * Only the name is built here; no search configuration is defined in this file.
 */
val AppConfig.searchRealmName: String
    get() = "${app!!.name.toLowerCase()}_search.realm"

/**
 * These are lambdas with an AppConfig receiver, called as config.getDataRealm() or passed to other
 * code.
 */
val getDataRealm: AppConfig.() -> Realm = { dataRealm }
val getPackageRealm: AppConfig.() -> Realm = { packageRealm }
val getTrackerRealm: AppConfig.() -> Realm = { trackerRealm }
val getDataRealmConfiguration: AppConfig.() -> RealmConfiguration = { dataRealmConfiguration }
val getPackageRealmName: AppConfig.() -> String = { packageRealmName }
val getSearchRealmName: AppConfig.() -> String = { searchRealmName }
