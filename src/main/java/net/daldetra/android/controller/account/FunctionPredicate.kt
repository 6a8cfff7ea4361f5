package net.daldetra.android.controller.account

import io.reactivex.functions.Predicate

/**
 * A Predicate to wrap a Function

 */
class FunctionPredicate<T>(private val predicate: Function1<T, Boolean>) : Predicate<T> {
    /**
     * Lets a plain Kotlin lambda be used wherever RxJava expects a Predicate.
     */
    override fun test(t: T) = predicate(t)
}
