/*
 * Immutable snapshot of the chat-list screen, where each field starts empty, unfiltered or idle.
 */
package com.quanoro.nativeapp.architecture.presentation.chatlist

import com.quanoro.nativeapp.architecture.domain.model.Chat

data class ChatListUiState(
    val chats: List<Chat> = emptyList(),
    val filter: ChatFilter = ChatFilter.ALL,
    val query: String = "",
    val refreshing: Boolean = false,
    val error: String? = null,
)
