/*
 * Holds a chat as the server sends it. Snake_case keys map through @SerializedName, while
 * last_message and lastMessage land in separate fields, so either spelling is kept.
 */
package com.quanoro.nativeapp.architecture.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ChatResponse(
    val id: String,
    val user: UserResponse,
    val unread: Int = 0,
    @SerializedName("last_message") val lastMessageSnake: String? = null,
    val lastMessage: String? = null,
    val time: String? = null,
    val pinned: Boolean = false,
    @SerializedName("pin_order") val pinOrder: Int? = null,
    @SerializedName("is_group") val isGroup: Boolean = false,
    @SerializedName("latest_message_timestamp") val latestMessageTimestamp: Long = 0L,
    val messages: List<MessageResponse>? = null
)
