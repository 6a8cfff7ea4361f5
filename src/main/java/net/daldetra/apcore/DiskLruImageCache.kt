package net.daldetra.apcore

import android.content.Context
import android.graphics.Bitmap
import timber.log.Timber
import net.daldetra.aputils.disklrucache.DiskLruCache
import java.io.File
import java.io.IOException

/**
 * A simple disk LRU bitmap cache.
 */
class DiskLruImageCache(
    context: Context,
    uniqueName: String,
    diskCacheSize: Int,
    compressFormat: Bitmap.CompressFormat,
    quality: Int
) {

    companion object {

        private var APP_VERSION = 1
        private var VALUE_COUNT = 1
        val IO_BUFFER_SIZE = 8 * 1024
    }

    // Compression settings when writing images to disk cache
    private var mCompressFormat = Bitmap.CompressFormat.JPEG
    /**
     * These defaults stay only if open throws, because the constructor values are assigned after
     * it succeeds.
     */
    private var mCompressQuality = 70

    private var mDiskCache: DiskLruCache? = null

    init {
        // An IOException is logged, not rethrown. The object is still created, with mDiskCache
        // left null.
        try {
            val diskCacheDir = getDiskCacheDir(context, uniqueName)
            mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize.toLong())

            mCompressFormat = compressFormat
            mCompressQuality = quality

        } catch (ioe: IOException) {
            Timber.e(ioe, "Error initialing DiskLruImageCache")
        }
    }

    private fun getDiskCacheDir(
        context: Context,
        uniqueName: String
    ): File {

        // Under the app's internal cache directory, which the system may clear when storage runs
        // low.
        val cachePath = context.cacheDir.path
        return File(cachePath + File.separator + uniqueName)
    }
}
