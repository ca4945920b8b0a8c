/*
 * Shows the elapsed call time in the status view and reposts itself on that view every second
 * until a stop condition holds.
 */
package com.quanoro.nativeapp

import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

class MainActivityShowCallScreenTimerClosure(private val callTimerRunning: AtomicReference<Boolean?>, private val activity: MainActivity, private val status: TextView) : Runnable {
    override fun run() {
        // The loop ends when the timer flag is not true, no connection time is set, or the call
        // engine is null.
        if (callTimerRunning.get() != true || activity.activeCallConnectedAt == 0L || activity.activeCallEngine == null) return
        // Whole seconds since connection; for example, 65,400 ms gives 65.
        val elapsed = (System.currentTimeMillis() - activity.activeCallConnectedAt) / 1000L
        status.text = activity.formatElapsedCallTime(elapsed)
        status.postDelayed(this, 1_000)
    }
}
