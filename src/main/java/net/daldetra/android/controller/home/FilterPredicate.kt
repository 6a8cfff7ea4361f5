/*
 * Wraps a Kotlin lambda as an RxJava Predicate that delegates to it.
 */
package net.daldetra.android.controller.home

import io.reactivex.functions.Predicate

class FilterPredicate(private val predicate: (Any) -> Boolean): Predicate<Any> {
    override fun test(t: Any): Boolean {
        return predicate(t)
    }
}
