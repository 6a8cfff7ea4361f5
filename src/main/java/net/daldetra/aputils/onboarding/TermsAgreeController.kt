package net.daldetra.aputils.onboarding

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import net.daldetra.aputils.R
import net.daldetra.aputils.HtmlUtils
import net.daldetra.aputils.web.WebPageController

/**
 * View Controller for showing the terms of use to the user and asking if the user agrees to them.
 * appName and agreeCallback should both be provided
 * @param appName user facing app name
 * @param agreeCallback callback function for when the user agrees
 */
open class TermsAgreeController(private val appName: String,
                                val agreeCallback: () -> Unit,
                                private val detachCallback: (() -> Unit)? = null,
                                savedInstanceState: Bundle? = null) : Controller(savedInstanceState) {

    lateinit var closeButton: ImageButton
    lateinit var blurbTextView: TextView
    lateinit var agreeButton: Button

    /**
     * Conductor can recreate a controller through its Bundle constructor. A restored instance has
     * an empty appName, a no-op agreeCallback and no detachCallback, so agreeing then only closes
     * the screen.
     */
    constructor(savedInstanceState: Bundle?) : this("", {}, null, savedInstanceState)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_terms_agree, container, false)
        closeButton = view.findViewById(R.id.closeButton)
        blurbTextView = view.findViewById(R.id.blurbTextView)
        agreeButton = view.findViewById(R.id.agreeButton)

        closeButton.setOnClickListener {
            closeAction()
        }

        agreeButton.setOnClickListener {
            // The pop is issued before the callback runs, so anything the callback pushes goes
            // onto the router after this controller is removed.
            closeAction()
            agreeCallback()
        }

        // With no activity the blurb stays unset and no links get click handlers.
        activity?.let {
            val touURL = it.getString(R.string.terms_of_use_url)
            val privacyPolicyURL = it.getString(R.string.privacy_policy_url)

            // The argument order must match the placeholders in terms_agree_blurb: app name, terms
            // URL, terms text, privacy URL, privacy text.
            val blurb = it.getString(R.string.terms_agree_blurb,
                    appName,
                    touURL,
                    getTermsOfUseLinkText(it),
                    privacyPolicyURL,
                    getPrivacyPolicyLinkText(it))

            val htmlBlurbWithClickHandlers = addClickHandlers(blurb) { url ->
                val webPageController = WebPageController(url)
                router.pushController(RouterTransaction.with(webPageController))
            }

            blurbTextView.text = htmlBlurbWithClickHandlers
            // Without LinkMovementMethod the ClickableSpans never receive taps.
            blurbTextView.movementMethod = LinkMovementMethod.getInstance()
        }

        return view
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // This runs on every detach, not only after agreeing or closing.
        detachCallback?.invoke()
    }

    fun closeAction() {
        router.popController(this);
    }

    open fun getTermsOfUseLinkText(context: Context) : String {
        return context.getString(R.string.terms_agree_terms_of_use_link_text)
    }

    open fun getPrivacyPolicyLinkText(context: Context) : String {
        return context.getString(R.string.terms_agree_privacy_policy_link_text)
    }

    companion object {
        /**
         * Replaces the given URLSpan with a ClickableSpan that passes the span's url to clickHandler.
         */
        fun makeLinkClickable(
                strBuilder: SpannableStringBuilder,
                span: URLSpan,
                clickHandler: (String) -> (Unit)
        ) {
            // Read the range and flags before removing the span, because a removed span reports -1
            // positions.
            val start = strBuilder.getSpanStart(span)
            val end = strBuilder.getSpanEnd(span)
            val flags = strBuilder.getSpanFlags(span)
            val clickable = object : ClickableSpan() {
                override fun onClick(view: View) {
                    clickHandler(span.url)
                }
            }
            strBuilder.setSpan(clickable, start, end, flags)
            strBuilder.removeSpan(span)
        }
    }

    // This method allows us to add click handlers to provided html. It only works on the 'a'
    // html element because that is the link tag that ends up as a URLSpan.
    private fun addClickHandlers(html: String, clickHandler: (String) -> Unit): SpannableStringBuilder {
        val spannedHtml = HtmlUtils.fromHtml(html)
        val result = SpannableStringBuilder(spannedHtml)
        // getSpans returns an array, so replacing spans inside the loop does not disturb the
        // iteration.
        for (span in result.getSpans(0, spannedHtml.length, URLSpan::class.java)) {
            makeLinkClickable(result, span, clickHandler)
        }
        return result
    }
}
