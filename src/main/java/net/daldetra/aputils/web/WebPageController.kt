/*
 * A Conductor page that loads the address kept in its args bundle into a WebView. The String
 * constructor builds that bundle, so the address survives when the controller is recreated from
 * its args.
 */
package net.daldetra.aputils.web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.bluelinelabs.conductor.Controller

/**
 * Shows the web page at url inside the app.
 */
class WebPageController(args: Bundle) : Controller(args) {

    constructor(url: String) : this(Bundle().apply { putString("url", url) })

    val url: String
        get() = args.getString("url") ?: ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val webView = WebView(container.context)
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url)
        return webView
    }
}
