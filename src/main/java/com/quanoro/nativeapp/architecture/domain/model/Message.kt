package com.quanoro.nativeapp.architecture.domain.model

data class Message(
    val id: String,
    val profileScope: String,
    val chatId: String,
    val serverMessageId: String?,
    val clientMessageId: String?,
    val senderId: String?,
    val senderName: String?,
    val fromMe: Boolean,
    val text: String,
    val type: MessageType,
    val status: MessageStatus,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val mediaUrl: String?,
    val thumbnailUrl: String?,
    val mimeType: String?,
    val fileName: String?,
    val localMediaPath: String?,
    val replyTo: ReplyPreview?,
    val reactions: List<MessageReaction>,
    val latitude: Double?,
    val longitude: Double?,
    val locationMode: String? = null,
    val locationAccuracyMeters: Float? = null,
    val locationAddress: String? = null,
    val locationName: String? = null,
    val liveLocationStatus: String? = null,
    val liveLocationSessionId: String? = null,
    val liveLocationExpiresAtMs: Long? = null,
    val liveLocationEndedAtMs: Long? = null,
    val liveLocationLastUpdatedAtMs: Long? = null,
    val storyReply: StoryReplyPreview? = null,
) {
    val stableKey: String
        get() = clientMessageId?.takeIf { it.isNotBlank() } ?: serverMessageId ?: id
}
