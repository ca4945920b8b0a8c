/*
 * Answers a one-shot location request by choosing the GPS provider, else the network provider. It
 * uses a cached fix under one minute old, otherwise it listens for one update with a 15-second
 * timeout. The local finish function lets the update, the timeout or an error complete the
 * request, runs the callback at most once, and removes the other pending work.
 */
package com.quanoro.nativeapp

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

internal class KrewLocationManager(context: Context) {
  private val manager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  /**
   * Runs the timeout on the main looper, the same looper that delivers updates, so finish and its
   * completed flag are touched from one thread.
   */
  private val handler = Handler(Looper.getMainLooper())

  fun servicesEnabled(): Boolean =
    manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
      manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

  /**
   * The callback may run before this returns (no provider, security error, fresh cache) or later
   * on the main thread.
   */
  fun currentLocation(callback: (Result<Location>) -> Unit) {
    val provider = when {
      manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
      manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
      else -> {
        callback(Result.failure(IllegalStateException("Turn on location services.")))
        return
      }
    }
    var completed = false
    // lateinit because finish refers to both before they are assigned; finish is only called after
    // both are set.
    lateinit var listener: LocationListener
    lateinit var timeout: Runnable

    // Delivers the first result only, then stops the timeout and location updates.
    fun finish(result: Result<Location>) {
      if (completed) return
      completed = true
      handler.removeCallbacks(timeout)
      runCatching { manager.removeUpdates(listener) }
      callback(result)
    }

    listener = object : LocationListener {
      override fun onLocationChanged(location: Location) = finish(Result.success(location))
      override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
      override fun onProviderEnabled(provider: String) = Unit
      override fun onProviderDisabled(provider: String) = Unit
    }
    timeout = Runnable {
      finish(Result.failure(IllegalStateException("Location unavailable. Try again.")))
    }

    val cached = try {
      manager.getLastKnownLocation(provider)
    } catch (error: SecurityException) {
      finish(Result.failure(error))
      return
    }
    // A fix younger than one minute is used directly.
    if (cached != null && System.currentTimeMillis() - cached.time < 60_000L) {
      finish(Result.success(cached))
      return
    }
    try {
      // Zero minimum time and distance ask for updates as often as possible; the first one
      // finishes the request.
      manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
      handler.postDelayed(timeout, 15_000L)
    } catch (error: RuntimeException) {
      finish(Result.failure(error))
    }
  }
}
