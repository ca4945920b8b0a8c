/*
 * Assertion helpers that throw IllegalStateException when the current thread's Looper is, or is
 * not, the main Looper.
 */
package com.quanoro.nativeapp.architecture.util

import android.os.Looper

object ThreadUtils {
    fun requireMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "Must run on the main thread" }
    fun requireWorkerThread() = check(Looper.myLooper() != Looper.getMainLooper()) { "Must not run on the main thread" }
}
