/*
 * Forwards realtime typing updates for the current chat to the view model.
 */
package com.quanoro.nativeapp.architecture.presentation.chat

import kotlinx.coroutines.CoroutineScope

internal class ChatFragmentOnViewCreatedTypingClosure(
    private val fragment: ChatFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A missing chat key passes an empty value, clearing typing.
        fragment.realtime.typing.collect { value ->
            fragment.viewModel.updateTyping(value[fragment.viewModel.chatId].orEmpty())
        }
    }
}
