/*
 * Wraps an existing Bundle so that puts can be chained. Each put writes straight into that Bundle
 * and returns this builder, and the caller reads the result from bundle.
 */
package net.daldetra.aputils

import android.os.Bundle

/**
 * Fills a Bundle with chained puts.
 */
class BundleBuilder(val bundle: Bundle) {
    fun putInt(key: String, value: Int) = apply { bundle.putInt(key, value) }
    fun putString(key: String, value: String?) = apply { bundle.putString(key, value) }
    fun putIntArray(key: String, value: IntArray) = apply { bundle.putIntArray(key, value) }
}
