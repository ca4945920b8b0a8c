/*
 * Starts a live location share by posting a local message's coordinates and expiry under the
 * session's active profile, then returns the server's message together with its session id.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewApiStartLiveLocationClosure(
    private val chatId: String,
    private val local: KrewMessage,
    private val durationMinutes: Int,
    private val api: KrewApi
) : suspend (CoroutineScope) -> Result<KrewApi.LiveLocationStartResult> {

    override suspend fun invoke(scope: CoroutineScope): Result<KrewApi.LiveLocationStartResult> = runCatching {
        // The location values come from the local message, and clientMessageId ties the server
        // record to it.
        val body = JSONObject()
            .put("chatId", chatId)
            .put("clientMessageId", local.clientMessageId)
            .put("latitude", local.latitude)
            .put("longitude", local.longitude)
            .put("accuracyMeters", local.locationAccuracyMeters)
            .put("durationMinutes", durationMinutes)
            .put("expiresAtMs", local.liveLocationExpiresAtMs)
            .put("activeProfileId", api.session.activeProfileId)
        val json = api.post("/live-location/start", body)
        // getJSONObject and getString throw if message or sessionId is missing, and runCatching
        // turns that into a failure.
        KrewApi.LiveLocationStartResult(
            api.messageFromJson(json.getJSONObject("message")),
            json.getString("sessionId")
        )
    }
}
