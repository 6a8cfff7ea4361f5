/*
 * Turns an HTML string into styled text using the legacy parsing mode.
 */
package net.daldetra.aputils

import android.text.Spanned
import androidx.core.text.HtmlCompat

object HtmlUtils {
    fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
