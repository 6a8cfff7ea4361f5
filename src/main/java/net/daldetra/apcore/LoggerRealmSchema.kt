/*
 * Declares an open class annotated as a Realm module for grouping model classes.
 */
package net.daldetra.apcore

import io.realm.annotations.RealmModule

@RealmModule
open class LoggerRealmSchema
