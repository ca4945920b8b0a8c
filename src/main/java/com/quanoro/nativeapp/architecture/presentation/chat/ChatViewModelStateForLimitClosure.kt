package com.quanoro.nativeapp.architecture.presentation.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

// For each message limit, emits the chat state built from the latest messages, typing users,
// pending reply and error; older messages may exist when the limit was filled.
class ChatViewModelStateForLimitClosure(
    private val viewModel: ChatViewModel
) : suspend (FlowCollector<ChatUiState>, Int) -> Unit {
    /**
     * combine emits only after all four flows have emitted once. A full page counts as possibly
     * having older messages: with limit 50, 50 messages sets canLoadOlder and 49 clears it.
     */
    override suspend fun invoke(collector: FlowCollector<ChatUiState>, limit: Int) {
        collector.emitAll(
            combine(
                viewModel.repository.observeMessages(viewModel.chatId, limit),
                viewModel.typingUsers,
                viewModel.pendingReply,
                viewModel.error
            ) { messages, users, reply, error ->
                ChatUiState(
                    messages = messages,
                    canLoadOlder = messages.size >= limit,
                    typingUsers = users,
                    pendingReply = reply,
                    error = error,
                )
            }
        )
    }
}
