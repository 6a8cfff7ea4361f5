/*
 * Adapts a Kotlin function to an RxJava Predicate, so a lambda can serve where a Predicate is
 * expected.
 */
package net.daldetra.android.controller.track

import io.reactivex.functions.Predicate

class FunctionPredicate(private val function: (Any?) -> Boolean) : Predicate<Any> {

    @Throws(Exception::class)
    override fun test(`object`: Any): Boolean {
        // Passes the item straight to the wrapped function.
        return function(`object`)
    }
}
