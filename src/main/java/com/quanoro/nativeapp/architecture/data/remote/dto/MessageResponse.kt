/*
 * Holds one chat message as received from the remote API, mapped from JSON by Gson. It covers the
 * sender, text, media, reply, reaction and location data in a single flat class. Nested parts are
 * kept as raw JSON trees rather than parsed into typed classes.
 */
package com.quanoro.nativeapp.architecture.data.remote.dto

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class MessageResponse(
    val id: String,
    @SerializedName("client_message_id") val clientMessageId: String? = null,
    @SerializedName("chat_id") val chatId: String? = null,
    @SerializedName("sender_id") val senderId: String? = null,
    @SerializedName("sender_name") val senderName: String? = null,
    @SerializedName("from_me") val fromMe: Boolean? = null,
    val text: String = "",
    val type: String = "text",
    val status: String = "sent",
    @SerializedName("created_at_ms") val createdAtMs: Long? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerializedName("mime_type") val mimeType: String? = null,
    @SerializedName("file_name") val fileName: String? = null,
    @SerializedName("reply_to") val replyTo: JsonObject? = null,
    @SerializedName(value = "story_reply", alternate = ["storyReply"]) val storyReply: JsonObject? = null,
    val reaction: String? = null,
    val reactions: List<JsonObject> = emptyList(),
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName(value = "location_mode", alternate = ["locationMode"]) val locationMode: String? = null,
    @SerializedName(value = "location_accuracy_meters", alternate = ["locationAccuracyMeters", "accuracyMeters"]) val locationAccuracyMeters: Float? = null,
    @SerializedName(value = "location_address", alternate = ["locationAddress"]) val locationAddress: String? = null,
    @SerializedName(value = "location_name", alternate = ["locationName"]) val locationName: String? = null,
    @SerializedName(value = "live_location_status", alternate = ["liveLocationStatus"]) val liveLocationStatus: String? = null,
    @SerializedName(value = "live_location_session_id", alternate = ["liveLocationSessionId", "sessionId"]) val liveLocationSessionId: String? = null,
    @SerializedName(value = "live_location_expires_at_ms", alternate = ["liveLocationExpiresAtMs", "expiresAtMs"]) val liveLocationExpiresAtMs: Long? = null,
    @SerializedName(value = "live_location_ended_at_ms", alternate = ["liveLocationEndedAtMs", "endedAtMs"]) val liveLocationEndedAtMs: Long? = null,
    @SerializedName(value = "live_location_last_updated_at_ms", alternate = ["liveLocationLastUpdatedAtMs", "lastUpdatedAtMs"]) val liveLocationLastUpdatedAtMs: Long? = null,
)
