/*
 * Gives each installation a stable identifier. On the first call it writes a random UUID to a file
 * in the app's private files directory, reads it back and caches the string in memory. Later calls
 * return the cached value without touching the file.
 */
package net.daldetra.aputils

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

object AppInstallation {

    private var installationFileName = "INSTALLATION"
    private var cachedId: String? = null

    fun getId(context: Context): String {
        // Locking on the object keeps two concurrent first calls from each writing a different
        // UUID.
        synchronized(this) {
            if (cachedId == null) {
                val installation = File(context.filesDir, installationFileName)
                try {
                    if (!installation.exists()) {
                        writeInstallationFile(installation)
                    }
                    cachedId = readInstallationFile(installation)
                } catch (e: Exception) {
                    throw RuntimeException(e)
                }

            }
        }
        return cachedId!!
    }

    @Throws(IOException::class)
    private fun readInstallationFile(installation: File): String {
        val f = RandomAccessFile(installation, "r")
        // The whole file is read, and writeInstallationFile puts exactly the 36-character UUID
        // text in it.
        val bytes = ByteArray(f.length().toInt())
        f.readFully(bytes)
        f.close()
        return String(bytes)
    }

    @Throws(IOException::class)
    fun writeInstallationFile(installation: File) {
        val out = FileOutputStream(installation)
        val id = UUID.randomUUID().toString()
        out.write(id.toByteArray())
        out.close()
    }
}
