/*
 * Collects the realtime live-message stream, keeps only messages for the view model's current
 * chat, stores each under its stableKey and re-renders.
 */
package com.quanoro.nativeapp.architecture.presentation.chat

import kotlinx.coroutines.CoroutineScope

internal class ChatFragmentOnViewCreatedLiveMessagesClosure(
    private val fragment: ChatFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.realtime.liveMessages.collect { value ->
            if (value.chatId == fragment.viewModel.chatId) {
                fragment.liveMessages[value.message.stableKey] = value.message
                renderMessages(fragment)
            }
        }
    }
}
