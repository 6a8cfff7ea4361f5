/*
 * Builds one Picasso instance from the session context on the first get and returns it afterwards;
 * synchronizing makes concurrent first calls share it.
 */
package net.daldetra.apcore.images

import com.squareup.picasso.Picasso
import net.daldetra.apcore.AppSession

object PicassoProvider {
    private var picasso: Picasso? = null

    @Synchronized
    fun get(): Picasso = picasso ?: Picasso.Builder(AppSession.Session.context!!).build().also { picasso = it }
}
