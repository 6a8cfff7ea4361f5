/*
 * Replaces the Cache-Control header of each response passing through with max-age of one year,
 * 31,536,000 seconds.
 */
package net.daldetra.apcore

import okhttp3.Interceptor
import okhttp3.Response

internal object CacheControlInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response? {
        val oneYear = (60 * 60 * 24 * 365).toString()
        return chain.proceed(chain.request())?.newBuilder()?.header("Cache-Control", "max-age=" + oneYear)?.build()
    }
}
