/*
 * Loads Java-serialized WOPersistentObject instances and finds the app-private documents directory
 * through the AppSession context. The File overload hands its stream to the InputStream overload,
 * then records the source file on the result.
 */
package net.brarafen.persistence

import android.content.Context
import net.daldetra.apcore.AppSession
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.ObjectInputStream

open class PersistentObjectFactory {
    companion object {
        val documentsDirectory = "documents"

 fun getPrivateAssetsDir(): File {

     val appDataDir = AppSession.Session.context

     // getDir creates the directory if missing; throws if AppSession.Session.context is null.
     return appDataDir!!.getDir(documentsDirectory, Context.MODE_PRIVATE)
 }

 fun readObject(archiveFile: File): WOPersistentObject? {
     val ois = FileInputStream(archiveFile)
     val result = readObject(ois)
     result?.attachArchiveFile(archiveFile)
     return result
 }

    fun readObject(fis: InputStream): WOPersistentObject? {
        // If the stream header can't be read, the raw stream is closed here because nothing else
        // owns it yet.
        val os = try { ObjectInputStream(fis) } catch (e: Exception) { fis.close(); throw e }
        var result: WOPersistentObject
        try {
            result = os.readObject() as WOPersistentObject
            // lets the object restore its state after deserialization
            result.onDeserialized()
        } finally {
            // Closing the object stream also closes the underlying stream, even when the cast
            // throws ClassCastException.
            os.close()
        }
        return result
    }

    }
}
