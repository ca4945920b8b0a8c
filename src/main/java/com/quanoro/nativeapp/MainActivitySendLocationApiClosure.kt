/*
 * Sends a location message that was already added locally to the server, then updates the local
 * chat copy from the outcome. A non-null duration starts a live-location session through the API
 * and, on success, starts a foreground service with the returned session id and an expiry time. A
 * null duration sends a one-off current location instead. In both branches, success replaces the
 * pending message keyed by clientId with the server's message, and failure marks that message as
 * failed.
 */
package com.quanoro.nativeapp

import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendLocationApiClosure(
    private val durationMinutes: Int?,
    private val activity: MainActivity,
    private val chat: KrewChat,
    private val local: KrewMessage,
    private val clientId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Null duration chooses the one-off send; any non-null value, including zero, starts live
        // sharing.
        if (durationMinutes != null) {
            Log.d(
                "KrewLiveLocation",
                "apiPayload chatId=${chat.id} duration=$durationMinutes hasLatLng=${local.latitude != null && local.longitude != null}"
            )
            activity.api.startLiveLocation(chat.id, local, durationMinutes).onSuccess { result ->
                activity.chatRepository.reconcileLocation(chat.id, clientId, result.message)
                // An expiry already on the local message wins; otherwise it is now plus the
                // duration, e.g. 15 minutes adds 900,000 ms, computed as Long through the 60_000L
                // literal.
                val expiresAtMs = local.liveLocationExpiresAtMs
                    ?: (System.currentTimeMillis() + durationMinutes * 60_000L)
                val serviceIntent = Intent(activity, KrewLiveLocationService::class.java)
                    .putExtra("session_id", result.sessionId)
                    .putExtra("expires_at", expiresAtMs)
                // The service is started only after the message is reconciled, so it never runs
                // for a session the server rejected.
                ContextCompat.startForegroundService(activity, serviceIntent)
                Log.d("KrewLiveLocation", "apiResponse code=success body=sessionId:${result.sessionId}")
                Log.d(
                    "KrewLocation",
                    "apiSuccess clientMessageId=$clientId messageId=${result.message.id}"
                )
            }.onFailure { error ->
                activity.stopService(Intent(activity, KrewLiveLocationService::class.java))
                // Any running live-location service is stopped first, then the pending message is
                // marked failed.
                activity.chatRepository.failLocation(chat.id, clientId)
                Log.e("KrewLiveLocation", "startFailed reason=${error.message}", error)
                Log.e(
                    "KrewLocation",
                    "apiFailed clientMessageId=$clientId reason=${error.message}",
                    error
                )
            }
        } else {
            activity.api.sendCurrentLocation(chat.id, local).onSuccess { remote ->
                activity.chatRepository.reconcileLocation(chat.id, clientId, remote)
                Log.d("KrewLocation", "apiSuccess clientMessageId=$clientId messageId=${remote.id}")
            }.onFailure { error ->
                activity.chatRepository.failLocation(chat.id, clientId)
                Log.e(
                    "KrewLocation",
                    "apiFailed clientMessageId=$clientId reason=${error.message}",
                    error
                )
            }
        }
    }
}
