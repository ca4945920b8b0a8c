/*
 * Defines the Room table row for a stored chat message, keeping plain columns beside JSON strings
 * for replies, reactions, story replies and the raw payload.
 */
package com.quanoro.nativeapp.architecture.data.local.entity

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows one row per storageKey within each profileScope, and the index leads
 * with profileScope then chatId, so queries filtering on those columns can use it.
 */
@Entity(tableName = "messages_v2", primaryKeys = ["profileScope", "storageKey"],
    indices = [Index("profileScope", "chatId", "liveLocationSessionId")])
/**
 * Parameters from locationMode onward default to null, so a row can be built without any location
 * or story-reply data.
 */
data class MessageEntity(
    val profileScope: String,
    val storageKey: String,
    val id: String,
    val chatId: String,
    val serverMessageId: String?,
    val clientMessageId: String?,
    val senderId: String?,
    val senderName: String?,
    val fromMe: Boolean,
    val text: String,
    val type: String,
    val status: String,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val mediaUrl: String?,
    val thumbnailUrl: String?,
    val mimeType: String?,
    val fileName: String?,
    val replyJson: String?,
    val reactionsJson: String?,
    val latitude: Double?,
    val longitude: Double?,
    val rawJson: String?,
    val locationMode: String? = null,
    val locationAccuracyMeters: Float? = null,
    val locationAddress: String? = null,
    val locationName: String? = null,
    val liveLocationStatus: String? = null,
    val liveLocationSessionId: String? = null,
    val liveLocationExpiresAtMs: Long? = null,
    val liveLocationEndedAtMs: Long? = null,
    val liveLocationLastUpdatedAtMs: Long? = null,
    val storyReplyJson: String? = null,
)
