/*
 * Shows the helpful-tips string inside a scroll view, so long text can be scrolled within the
 * controller.
 */
package net.daldetra.android.controller.misc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.trailrunproject.android.R
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController
import net.daldetra.aputils.HtmlUtils
import net.daldetra.aputils.analytics.Screen

/**
 * Tips on using the app.
 */
class HelpfulTipsController : BaseController() {

    override val screen: Screen
        get() = APScreen.HelpfulTips

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        ScrollView(container.context).apply {
            addView(TextView(context).apply {
                setPadding(40, 40, 40, 40)
                // The helpful_tips resource is read as raw markup and handed to
                // HtmlUtils.fromHtml, so its tags are not shown literally.
                text = HtmlUtils.fromHtml(resources.getString(R.string.helpful_tips))
            })
        }
}
