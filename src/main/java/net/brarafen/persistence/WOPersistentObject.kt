/*
 * Base for objects archived with Java serialization. archiveFile is transient, so it is not
 * written to the archive and has to be set again through attachArchiveFile after reading.
 */
package net.brarafen.persistence

import java.io.File
import java.io.Serializable

/**
 * An object archived with Java serialization in the documents directory.
 */
abstract class WOPersistentObject : Serializable {
    @Transient
    var archiveFile: File? = null
        private set

    fun attachArchiveFile(file: File) {
        archiveFile = file
    }

    open fun onDeserialized() {}
}
