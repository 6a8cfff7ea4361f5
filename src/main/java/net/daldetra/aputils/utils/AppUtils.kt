/*
 * Small helpers for dp and pixel conversion by screen density and for scaling a color's alpha.
 * Others decode Base64 strings marked with an XOR prefix and copy a stream into app storage,
 * returning the file path.
 */
package net.daldetra.aputils.utils

import android.content.Context
import android.graphics.Color
import android.util.Base64
import android.util.DisplayMetrics

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import kotlin.experimental.xor

private val decodeKey = "YOUR_DECODE_KEY"

/**
 * Scales by densityDpi / 160. Example: 10 dp at 480 dpi gives 30 px.
 */
fun convertDpToPixel(dp: Float, context: Context): Float {
    val resources = context.resources
    val metrics = resources.displayMetrics
    return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

fun convertPixelsToDp(px: Float, context: Context): Float {
    val resources = context.resources
    val metrics = resources.displayMetrics
    // The inverse of convertDpToPixel, e.g. 30 px at 480 dpi gives 10 dp.
    return px / (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

/**
 * Only alpha is scaled; RGB is kept. Example: alpha 255 with factor 0.5 rounds to 128.
 */
fun adjustAlpha(color: Int, factor: Float): Int {
    val alpha = Math.round(Color.alpha(color) * factor)
    val red = Color.red(color)
    val green = Color.green(color)
    val blue = Color.blue(color)
    return Color.argb(alpha, red, green, blue)
}

/**
 * Input without the "XOR-" prefix is returned unchanged. Otherwise the rest is trimmed,
 * Base64-decoded, XORed and read as UTF-8.
 */
fun decodeString(str: String): String {
    return if (str.startsWith("XOR-")) {
        val newStr = str.substring(4)
        // DEFAULT mode ignores line breaks and throws IllegalArgumentException on invalid Base64.
        val decodedBytes = Base64.decode(newStr.trim(), Base64.DEFAULT)
        String(xOrData(decodedBytes), Charset.forName("UTF-8"))

    } else str
}

// XORs at most the first 100 bytes with the repeating key
fun xOrData(data: ByteArray): ByteArray {
    // Example: a 150-byte input has bytes 0 to 99 XORed and bytes 100 to 149 copied unchanged,
    // while a 10-byte input is XORed entirely.
    val checkLen = if (data.size < 100) data.size else 100
    val key = decodeKey.toByteArray()
    // Bytes past the first 100 keep their input values, and the input array is left untouched.
    val ans = data.copyOf()
    val keyLen = decodeKey.length

    for (i in 0..checkLen-1) {
        // Byte i uses key byte i mod keyLen, so the key repeats across the data.
        ans[i] = (data[i] xor key[i % keyLen])
    }

    return ans
}

/**
 * Returns the absolute path of the copy, or null if an IOException occurs.
 */
fun copyBundledRealmFile(ctx: Context, inputStream: InputStream, outFileName: String): String? {
    try {
        val file = File(ctx.filesDir, outFileName)
        // An existing file with that name is overwritten, and only IOException is caught, so other
        // failures propagate.
        file.outputStream().use { inputStream.copyTo(it) }
        return file.absolutePath
    } catch (e: IOException) {
        // The error is only printed, and the null return is the caller's sole signal of failure.
        e.printStackTrace()
    }
    return null
}
