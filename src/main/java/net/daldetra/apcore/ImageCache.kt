/*
 * Lazily builds two shared image caches: a Picasso instance that downloads through OkHttp with an
 * on-disk HTTP cache, and a DiskLruImageCache for user photos. Each is created on first access and
 * needs Session.context set by then, or the !! throws.
 */
package net.daldetra.apcore

import android.graphics.Bitmap
import com.jakewharton.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import okhttp3.Cache
import okhttp3.OkHttpClient
import net.daldetra.apcore.AppSession.Session

object ImageCache {
    private val cacheName = "UserPhotoCache"
    /**
     * 30 MiB, which is 31,457,280 bytes.
     */
    private val cacheSize = 30 * 1024 * 1024

    private val picassoDelegate = lazy { setupPicasso() }
    val picasso: Picasso by picassoDelegate

    private val userPhotoCacheDelegate = lazy { setupUserPhotoCache() }
    val userPhotoCache: DiskLruImageCache by userPhotoCacheDelegate

    private fun setupPicasso(): Picasso {
        val builder = OkHttpClient.Builder()

        // Long.MAX_VALUE sets no practical size limit. The interceptor stamps a one-year max-age
        // on responses, so images are served from disk instead of fetched again.
        val okHttpClient = builder.cache(Cache(Session.context!!.cacheDir, Long.MAX_VALUE))
            .addNetworkInterceptor(CacheControlInterceptor)
            .build()

        return Picasso.Builder(Session.context!!).downloader(OkHttp3Downloader(okHttpClient)).build()
    }

    private fun setupUserPhotoCache(): DiskLruImageCache {
        // Stores bitmaps as JPEG at quality 90.
        return DiskLruImageCache(Session.context!!, cacheName, cacheSize, Bitmap.CompressFormat.JPEG,
            90)
    }
}
