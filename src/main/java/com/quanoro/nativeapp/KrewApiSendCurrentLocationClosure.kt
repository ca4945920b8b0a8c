/*
 * Sends a locally built current-location message for a chat and returns the message the server
 * sends back, or a failed Result on any error.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewApiSendCurrentLocationClosure(
    private val chatId: String,
    private val local: KrewMessage,
    private val api: KrewApi,
) : suspend (CoroutineScope) -> Result<KrewMessage> {
    override suspend fun invoke(scope: CoroutineScope): Result<KrewMessage> = with(api) {
        runCatching {
            // Every value comes from the local message, so its clientMessageId links the server
            // copy to it; mode is fixed to current, and the session's active profile is attached.
            val body = JSONObject()
                .put("chatId", chatId)
                .put("clientMessageId", local.clientMessageId)
                .put("latitude", local.latitude)
                .put("longitude", local.longitude)
                .put("accuracyMeters", local.locationAccuracyMeters)
                .put("address", local.locationAddress)
                .put("name", local.locationName)
                .put("mode", "current")
                .put("activeProfileId", session.activeProfileId)
            messageFromJson(post("/messages/location", body).getJSONObject("message"))
        }
    }
}
