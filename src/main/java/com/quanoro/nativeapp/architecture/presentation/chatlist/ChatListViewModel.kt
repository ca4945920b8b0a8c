/*
 * Builds the chat-list screen state by combining the repository's chat stream with local filter,
 * search, refresh and error flows, then keeping only the chats the filter and search text allow.
 * The setters write those flows, and each write produces a new state. Refresh, pin and delete call
 * the repository in coroutines and put failures in the shared error flow, which only refresh
 * resets to null.
 */
package com.quanoro.nativeapp.architecture.presentation.chatlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quanoro.nativeapp.architecture.domain.model.Chat
import com.quanoro.nativeapp.architecture.domain.repository.IChatRepository

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Chat-list screen state holder. Filter, search, refresh and per-chat mutations compose a
 * single UI-state stream; filtering runs off the main thread.
 */
class ChatListViewModel @Inject constructor(
    private val repository: IChatRepository,
) : ViewModel() {

    private val filter = MutableStateFlow(ChatFilter.ALL)
    private val query = MutableStateFlow("")
    private val refreshing = MutableStateFlow(false)
    private val error = MutableStateFlow<String?>(null)

    /**
     * Search text is debounced by 180 ms, so fast typing filters once after input pauses, and
     * state.query holds the debounced text rather than every keystroke.
     */
    val state: StateFlow<ChatListUiState> =
        combine(
            repository.observeChats(),
            filter,
            query.debounce(180),
            refreshing,
            error,
        ) { chats, selectedFilter, rawQuery, isRefreshing, message ->
            val normalizedQuery = rawQuery.trim().lowercase()
            val visible = chats
                .asSequence()
                .filter {
                    when (selectedFilter) {
                        ChatFilter.ALL -> true
                        ChatFilter.UNREAD -> it.unreadCount > 0
                        ChatFilter.PINNED -> it.pinned
                    }
                }
                .filter {
                    // The query is trimmed and lowercased first, so "  Ann " matches a title
                    // "Annual plan" or a last message containing "ann"; a blank query keeps every
                    // chat the filter kept.
                    normalizedQuery.isBlank() ||
                        it.title.lowercase().contains(normalizedQuery) ||
                        it.lastMessage.lowercase().contains(normalizedQuery)
                }
                .toList()

            ChatListUiState(
                chats = visible,
                filter = selectedFilter,
                query = rawQuery,
                refreshing = isRefreshing,
                error = message,
            )
        }.flowOn(Dispatchers.Default).stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = ChatListUiState(),
        )

    fun setFilter(value: ChatFilter) {
        filter.value = value
    }

    fun search(value: String) {
        query.value = value
    }

    fun refresh() {
        // A call made while refreshing is true returns early, so repeated taps don't start a
        // second refresh.
        if (refreshing.value) {
            return
        }
        viewModelScope.launch {
            refreshing.value = true
            // Clears any earlier error, including pin or delete failures, before retrying; on
            // failure the exception message or a fallback text is stored.
            error.value = null
            repository.refresh().onFailure { error.value = it.message ?: "Could not refresh chats" }
            refreshing.value = false
        }
    }

    /**
     * Requests the inverse of the given chat's pinned flag; on failure only the error is set and
     * nothing is retried.
     */
    fun togglePinned(chat: Chat) {
        viewModelScope.launch {
            repository.setPinned(chat.id, !chat.pinned).onFailure {
                error.value = it.message ?: "Could not update pin"
            }
        }
    }

    fun delete(chat: Chat) {
        viewModelScope.launch {
            repository.delete(chat.id).onFailure {
                error.value = it.message ?: "Could not delete chat"
            }
        }
    }
}
