/*
 * Copies a stream into app-private storage and returns the resulting file.
 */
package net.daldetra.aputils.files

import android.content.Context
import java.io.File
import java.io.InputStream

object FileUtils {
    /**
     * Copies the stream into the app's files dir under the given name, replacing any file there,
     * and closes the stream.
     */
    fun copyToDataDir(context: Context, input: InputStream, fileName: String): File {
        val file = File(context.filesDir, fileName)
        // use closes both streams even if copying throws, and the exception then propagates.
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file
    }
}
