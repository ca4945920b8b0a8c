/*
 * Backs one chat screen. It reads the chat id from saved state, observes that chat and, on
 * creation, marks it read, refreshes it and drains the repository's pending queue. The UI state is
 * rebuilt from the size of the message window. User actions each launch a repository call in
 * viewModelScope. Failures either set the persistent error state or are sent once through events.
 */
package com.quanoro.nativeapp.architecture.presentation.chat

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanoro.nativeapp.architecture.domain.model.Chat
import com.quanoro.nativeapp.architecture.domain.model.Message
import com.quanoro.nativeapp.architecture.domain.repository.IChatRepository
import com.quanoro.nativeapp.architecture.domain.repository.IMessageRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

@HiltViewModel
class ChatViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    internal val repository: IMessageRepository,
    private val chats: IChatRepository,
) : ViewModel() {

    /**
     * requireNotNull throws if the "chatId" argument is absent, so the ViewModel cannot be built
     * without it.
     */
    val chatId: String = requireNotNull(savedStateHandle.get<String>("chatId"))
    val chat: Flow<Chat?> = chats.observeChat(chatId)
    /**
     * Size of the message window the state is built from; it starts at 50 and only ever grows.
     */
    private val visibleLimit = MutableStateFlow(50)
    internal val typingUsers = MutableStateFlow<Set<String>>(emptySet())
    internal val pendingReply = MutableStateFlow<Message?>(null)
    internal val error = MutableStateFlow<String?>(null)

    /**
     * With extraBufferCapacity = 1, tryEmit can hold one undelivered event without suspending.
     * With no replay, an event emitted while nothing collects is lost.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val events: SharedFlow<String> = _events.asSharedFlow()

    init {
        // Marks the chat read right away, and again below only after the refresh succeeds.
        viewModelScope.launch { chats.markRead(chatId) }
        viewModelScope.launch {
            chats.refreshChat(chatId)
                .onSuccess { chats.markRead(chatId) }
                .onFailure { error.value = "Could not refresh messages. Check your connection." }
        }
        viewModelScope.launch { repository.drainPending() }
    }

    // Rebuilds the UI state whenever the visible message window changes.
    val state: StateFlow<ChatUiState> = visibleLimit
        .transformLatest(ChatViewModelStateForLimitClosure(this))
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = ChatUiState(),
        )

    fun send(text: String) {
        val trimmed = text.trim()
        // A blank text returns early and leaves any pending reply in place.
        if (trimmed.isBlank()) return
        // The reply target is captured and cleared before launching, so the reply UI clears even
        // if queuing later fails.
        val replyToId = pendingReply.value?.stableKey
        pendingReply.value = null
        viewModelScope.launch {
            runCatching { repository.sendText(chatId, trimmed, replyToId) }
                .onFailure { error.value = it.message ?: "Message could not be queued" }
        }
    }

    fun retry(clientMessageId: String) {
        viewModelScope.launch {
            // The repository already returns a Result here, so no runCatching is needed, unlike
            // sendText.
            repository.retry(chatId, clientMessageId)
                .onFailure { error.value = it.message ?: "Retry failed" }
        }
    }

    fun sendMedia(localPath: String, mimeType: String, fileName: String, messageType: String) {
        val replyToId = pendingReply.value?.stableKey
        pendingReply.value = null
        viewModelScope.launch {
            runCatching {
                repository.sendMedia(chatId, localPath, mimeType, fileName, messageType, replyToId = replyToId)
            }
                .onFailure { _events.tryEmit(it.message ?: "Attachment could not be queued") }
        }
    }

    fun replyTo(message: Message) {
        pendingReply.value = message
    }

    fun clearReply() {
        pendingReply.value = null
    }

    fun react(message: Message, emoji: String) {
        viewModelScope.launch {
            repository.react(chatId, message.stableKey, emoji)
                .onFailure { _events.tryEmit(it.message ?: "Reaction failed") }
        }
    }

    fun edit(message: Message, text: String) {
        val trimmed = text.trim()
        // Nothing is sent when the trimmed text is unchanged. For example, "hi " on a message
        // reading "hi" trims to "hi" and returns.
        if (trimmed.isBlank() || trimmed == message.text) return
        viewModelScope.launch {
            repository.edit(chatId, message.stableKey, trimmed)
                .onFailure { _events.tryEmit(it.message ?: "Edit failed") }
        }
    }

    fun delete(message: Message, forEveryone: Boolean) {
        viewModelScope.launch {
            repository.delete(chatId, message.stableKey, forEveryone)
                .onFailure { _events.tryEmit(it.message ?: "Delete failed") }
        }
    }

    fun loadOlder() {
        // For example, 50 becomes 100. Because transformLatest is used, any state build still
        // running for the old limit is cancelled.
        visibleLimit.value += 50
    }

    fun updateTyping(userIds: Set<String>) {
        // Replaces the whole set; it does not merge with the previous one.
        typingUsers.value = userIds
    }
}
