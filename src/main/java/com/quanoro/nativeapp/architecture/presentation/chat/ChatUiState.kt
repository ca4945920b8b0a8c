/*
 * Holds what the chat screen renders: the loaded messages, paging flags, who is typing, the
 * message being replied to and an error.
 */
package com.quanoro.nativeapp.architecture.presentation.chat

import com.quanoro.nativeapp.architecture.domain.model.Message

data class ChatUiState(
    val messages: List<Message> = emptyList(),
    val loadingOlder: Boolean = false,
    val canLoadOlder: Boolean = true,
    val typingUsers: Set<String> = emptySet(),
    val pendingReply: Message? = null,
    val error: String? = null,
)
