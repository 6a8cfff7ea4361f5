/*
 * Holds the id, names and email of a login archived by Java serialization. savedProfile reads it
 * back from the file named UserProfile in the private assets directory. It returns null when that
 * file is absent or holds an object of another type.
 */
package com.fenvelio.android.user

import net.brarafen.persistence.PersistentObjectFactory
import net.brarafen.persistence.WOPersistentObject
import java.io.File

/**
 * The login a former version of the app archived in its documents directory.
 */
class UserProfile : WOPersistentObject() {
    var id: Long? = null
    var firstName: String? = null
    var lastName: String? = null
    var email: String? = null

    companion object {
        /**
         * A fixed serialVersionUID keeps older archives readable while the fields stay compatible.
         */
        private const val serialVersionUID = 1L
        const val classFileName = "UserProfile"

        /**
         * Null when no profile was archived.
         */
        fun savedProfile(): UserProfile? {
            val file = File(PersistentObjectFactory.getPrivateAssetsDir(), classFileName)
            return if (file.exists()) PersistentObjectFactory.readObject(file) as? UserProfile else null
        }
    }
}
