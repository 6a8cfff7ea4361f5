/*
 * Empty Realm module class that a Realm configuration can name as its schema.
 */
package net.daldetra.apcore.models

import io.realm.annotations.RealmModule

@RealmModule
open class TrackerSchema
