/*
 * Writes startup timing lines to logcat, measured in wall-clock milliseconds from a shared start
 * time that reset replaces. phase reports time since that start, or since a given startedAt;
 * traceMain times a block through phase and also flags main-thread runs over 16 ms. The remaining
 * methods just log counts, delays and realtime events.
 */
package com.quanoro.nativeapp

import android.os.Looper
import android.util.Log

object KrewStartupProfiler {
  private const val TAG = "KrewStartup"
  /**
   * Set when the object is first initialized, so before any reset timings count from first access.
   */
  private var appStartMs: Long = System.currentTimeMillis()

  fun reset(startMs: Long = System.currentTimeMillis()) {
    appStartMs = startMs
    Log.d(TAG, "phase=processStart ms=0 thread=${threadName()}")
  }

  fun sinceStart(): Long = System.currentTimeMillis() - appStartMs

  fun phase(name: String, extra: String = "", startedAt: Long? = null) {
    val elapsed = startedAt?.let { System.currentTimeMillis() - it } ?: sinceStart()
    val suffix = extra.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
    Log.d(TAG, "phase=$name ms=$elapsed thread=${threadName()}$suffix")
  }

  fun data(
    chats: Int,
    stories: Int = 0,
    circles: Int = 0,
    posts: Int = 0,
    cachedSocialBytes: Int = 0,
    dbRows: Int = 0,
  ) {
    Log.d(
      TAG,
      "data chats=$chats stories=$stories circles=$circles posts=$posts cachedSocialBytes=$cachedSocialBytes dbRows=$dbRows",
    )
  }

  fun delayedTask(name: String, delayMs: Long) {
    Log.d(TAG, "delayedTask name=$name delayMs=$delayMs")
  }

  fun realtimeEvent(type: String, duringStartup: Boolean, extra: String = "") {
    val suffix = extra.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
    Log.d("KrewRealtimeEvent", "received type=$type duringStartup=$duringStartup$suffix")
  }

  fun <T> traceMain(name: String, block: () -> T): T {
    val start = System.currentTimeMillis()
    return try {
      block()
    } finally {
      val elapsed = System.currentTimeMillis() - start
      phase(name, startedAt = start)
      // Reports the highest band crossed: 55 ms on the main thread gives threshold=40, and 120 ms
      // gives 100; exactly 16 ms is not logged.
      if (Looper.myLooper() == Looper.getMainLooper() && elapsed > 16L) {
        val threshold = when {
          elapsed >= 100L -> 100
          elapsed >= 40L -> 40
          else -> 16
        }
        Log.d(TAG, "mainBlock name=$name ms=$elapsed threshold=$threshold")
      }
    }
  }

  fun threadName(): String =
    if (Looper.myLooper() == Looper.getMainLooper()) "main" else "background"
}
