/*
 * An empty class annotated as a Realm module, for use when configuring a Realm schema.
 */
package net.daldetra.apcore.map

import io.realm.annotations.RealmModule

@RealmModule
open class MapPointSchema
