/*
 * Holds six captured values as a no-argument function that delegates to
 * MainActivity.refListLambda221 and returns its result unchanged.
 */
package com.quanoro.nativeapp

import java.util.concurrent.atomic.AtomicReference

class MainActivityLambda221(
    private val firstRef: AtomicReference<Any?>,
    private val indexRef: AtomicReference<Int?>,
    private val activity: MainActivity,
    private val items: List<*>,
    private val secondRef: AtomicReference<Any?>,
    private val thirdRef: AtomicReference<Any?>
) : () -> Any? {
    /**
     * The atomic references are passed on without being read here.
     */
    override fun invoke(): Any? {
        return MainActivity.refListLambda221(firstRef, indexRef, activity, items, secondRef, thirdRef)
    }
}
