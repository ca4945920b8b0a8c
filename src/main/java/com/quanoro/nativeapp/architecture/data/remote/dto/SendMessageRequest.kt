/*
 * Holds the JSON body that Gson builds when sending a chat message.
 */
package com.quanoro.nativeapp.architecture.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only text and clientMessageId have no defaults, so callers must always supply them.
 */
data class SendMessageRequest(
    val text: String,
    @SerializedName("reply_to_id") val replyToId: String? = null,
    val forwarded: Boolean = false,
    @SerializedName("client_message_id") val clientMessageId: String,
)
