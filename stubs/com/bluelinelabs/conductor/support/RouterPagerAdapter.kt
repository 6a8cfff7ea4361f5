// Stand-in for Conductor's RouterPagerAdapter (conductor-support 2.1.5, built on the old support library):
// the same pager adapter on androidx's PagerAdapter, one child router of the host controller per page.
package com.bluelinelabs.conductor.support

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router

abstract class RouterPagerAdapter(private val host: Controller) : PagerAdapter() {
    /**
     * Saved page states live only in this field. Unlike Conductor's adapter, this class does not
     * override saveState or restoreState, so the states are lost with the adapter.
     */
    private val savedPages = SparseArray<Bundle>()

    abstract fun configureRouter(router: Router, position: Int)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val router = host.getChildRouter(container, "android:switcher:${container.id}:$position")
        if (!router.hasRootController()) {
            savedPages.get(position)?.let { router.restoreInstanceState(it) }
            savedPages.remove(position)
        }
        router.rebindIfNeeded()
        configureRouter(router, position)
        return router
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        val router = page as Router
        val state = Bundle()
        router.saveInstanceState(state)
        savedPages.put(position, state)
        host.removeChildRouter(router)
    }

    override fun isViewFromObject(view: View, page: Any): Boolean =
        (page as Router).backstack.any { it.controller().view === view }
}
