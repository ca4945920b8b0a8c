/*
 * Keeps a foreground service posting GPS and network location fixes to one live-location session
 * until its expiry time, a refusal from the server, or a stop. Each start command shows the
 * notification and checks the extras. A new session id replaces the old one, the expiry timer is
 * reset and location listening is registered again. The main-thread handler runs the expiry timer
 * and the stop after a refusal; network calls run on an IO scope that onDestroy cancels.
 */
package com.quanoro.nativeapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Sends the device's location to a live-location session (extras `session_id`, `expires_at`) until it expires or the service is stopped. */
class KrewLiveLocationService : Service(), LocationListener {
    /**
     * SupervisorJob, so one failed request does not cancel the other requests running in the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Clears sessionId before stopping, so onDestroy sends no stop request for a session that has
     * already expired.
     */
    private val expire = Runnable { sessionId = null; stopSelf() }
    private val api by lazy { KrewApi(KrewSession(this)) }
    private var sessionId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists is allowed, so this runs on every start.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Live location", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Sharing live location").setContentIntent(open).setOngoing(true).build()
        // The service becomes foreground before the extras are checked, so it still does so when
        // it stops right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(NOTIFICATION_ID, notification)
        val id = intent?.getStringExtra("session_id")
        // Milliseconds left before expiry. A missing extra gives 0 - now, which is negative.
        // Example: expires_at = now + 60000 gives 60000.
        val left = (intent?.getLongExtra("expires_at", 0L) ?: 0L) - System.currentTimeMillis()
        if (id.isNullOrBlank() || left <= 0L) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A start for a different session first ends the old one on the server.
        sessionId?.takeIf { it != id }?.let { old -> scope.launch { api.stopLiveLocation(old) } }
        sessionId = id
        handler.removeCallbacks(expire)
        handler.postDelayed(expire, left)
        val locations = getSystemService(LocationManager::class.java)
        try {
            // Listening is removed first, so repeated starts never register the listener twice.
            locations.removeUpdates(this)
            // Fixes come at most every 10 s or 10 m, only from providers enabled now, on the main
            // looper. If no provider is enabled, nothing is sent until expiry.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter(locations::isProviderEnabled)
                .forEach { locations.requestLocationUpdates(it, 10_000L, 10f, this, Looper.getMainLooper()) }
        } catch (error: SecurityException) {
            // Thrown when location permission is missing.
            stopSelf()
        }
        // If the system restarts the service, it gets the same intent back, and the time left is
        // worked out again from expires_at.
        return START_REDELIVER_INTENT
    }

    override fun onLocationChanged(location: Location) {
        val id = sessionId ?: return
        scope.launch {
            // A refusal (not a network or server error) means the session ended elsewhere.
            api.updateLiveLocation(id, location.latitude, location.longitude, location.accuracy)
                .onFailure { if (it !is IOException) handler.post { if (sessionId == id) { sessionId = null; stopSelf() } } }
        }
    }

    /**
     * A session that is still active is stopped on the server, and the scope is cancelled only
     * after that request finishes.
     */
    override fun onDestroy() {
        handler.removeCallbacks(expire)
        runCatching { getSystemService(LocationManager::class.java).removeUpdates(this) }
        val id = sessionId
        sessionId = null
        if (id != null) scope.launch { api.stopLiveLocation(id); scope.cancel() } else scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL = "krew_live_location"
        const val NOTIFICATION_ID = 4410
    }
}
