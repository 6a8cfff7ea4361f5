/*
 * A text view that turns web addresses in any text it receives into spans that hand the address to
 * an AppLinkProcessor. Every setText goes through the override.
 */
package net.daldetra.aputils.widget

import android.content.Context
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import net.daldetra.aputils.utils.AppLinkProcessor

/**
 * A text view whose web links go to an [AppLinkProcessor].
 */
class LinkTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private var appLinkProcessor: AppLinkProcessor? = null

    fun setAppLinkProcessor(processor: AppLinkProcessor) {
        appLinkProcessor = processor
        // Link clicks only fire with a movement method, and reassigning the text reruns link
        // detection on the current text.
        movementMethod = LinkMovementMethod.getInstance()
        text = text
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        if (text == null) return super.setText(text, type)
        val spannable = SpannableString(text)
        Linkify.addLinks(spannable, Linkify.WEB_URLS)
        spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { span ->
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            // The URLSpan is replaced by a ClickableSpan over the same range, so clicks reach the
            // processor instead of the span's default handling.
            spannable.removeSpan(span)
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The processor is read at click time, so links created before
                    // setAppLinkProcessor still reach it.
                    appLinkProcessor?.processLink(span.url)
                }
            }, start, end, 0)
        }
        super.setText(spannable, BufferType.SPANNABLE)
    }
}
