/*
 * Supplies the app object and the fixed schema version numbers of the data, package and tracker
 * realms.
 */
package net.daldetra.apcore

import net.daldetra.aputils.App

interface AppConfig {
    val app: App?

    companion object {
        fun dataSchemaVersion(): Long = 19
        fun packageSchemaVersion(): Long = 4
        fun trackerSchemaVersion(): Long = 1
    }
}
