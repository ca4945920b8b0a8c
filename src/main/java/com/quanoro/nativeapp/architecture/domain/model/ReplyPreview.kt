/*
 * Summarises a quoted message for a reply; clientMessageId and senderName may be null.
 */
package com.quanoro.nativeapp.architecture.domain.model

data class ReplyPreview(
    val messageId: String,
    val clientMessageId: String?,
    val senderName: String?,
    val text: String,
    val type: MessageType
)
