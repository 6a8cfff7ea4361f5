package net.daldetra.apcore.images

import com.squareup.picasso.Picasso
import net.daldetra.apcore.App2

object PicassoProvider {
    private var picasso: Picasso? = null

    @Synchronized
    fun get(): Picasso = picasso ?: Picasso.Builder(App2.Session.context!!).build().also { picasso = it }
}
