/*
 * Stores lists of areas as a persistent object and keeps one shared instance that loads on first
 * use. That instance is read from a file named AreaCache in the persistence factory's documents
 * directory.
 */
package com.fenvelio.android.cache

import com.fenvelio.android.localsearch.AreaModel
import net.brarafen.persistence.PersistentObjectFactory
import net.brarafen.persistence.WOPersistentObject
import java.io.File
import java.io.IOException
import java.util.Date

open class AreaCache(archiveFile: File) : WOPersistentObject() {
    private var areas: MutableList<AreaModel>? = null
    private var lastAreaCacheDate: Date? = null
    private var allAreas: List<AreaModel>? = null

    /**
     * Returns the backing list itself, so a caller that changes it also changes this cache's
     * contents.
     */
    val previousInstalledAreas: MutableList<AreaModel>?
        get() = areas

    companion object {
        val serialVersionUID = 8597092988895973940L

        val classFileName: String = "AreaCache"

        private var privateInstance: AreaCache? = null

        /**
         * Returns the cached instance, loading it from the documents directory on first use.
         */
        @Throws(IOException::class, ClassNotFoundException::class)
        fun getInstance(): AreaCache? {
            // After an instance has loaded, later calls reuse it. If the file is missing or holds
            // a different type, privateInstance stays null and each later call checks the file
            // again.
            if (privateInstance == null) {
                val fileLocation = File(
                        PersistentObjectFactory.documentsDirectory,
                        classFileName
                )
                if (fileLocation.exists()) {
                    privateInstance = PersistentObjectFactory.readObject(
                            fileLocation) as? AreaCache
                }
            }
            return privateInstance
        }
    }
}
