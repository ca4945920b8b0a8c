package com.quanoro.nativeapp.architecture.presentation.chat

import kotlinx.coroutines.CoroutineScope

internal class ChatFragmentOnViewCreatedClosure17x1(
    private val fragment: ChatFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.realtime.typing.collect { value ->
            fragment.viewModel.updateTyping(value[fragment.viewModel.chatId].orEmpty())
        }
    }
}
