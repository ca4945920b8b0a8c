/*
 * Runs as a suspend block that asks activity.api to edit one message, then swaps the returned
 * message into the shared messages list and resubmits the list to the adapter; on failure, unless
 * handleAuthFailure takes it, it shows a toast and reopens the chat.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowChatEditMessageClosure(
    private val activity: MainActivity,
    private val chat: KrewChat,
    private val editing: KrewMessage,
    private val text: String,
    private val messages: MutableList<KrewMessage>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The returned copy is forced to fromMe = true; if its id is not in the list, nothing is
        // replaced but the list is still resubmitted.
        activity.api.editMessage(chat.id, editing.id, text).fold(
            onSuccess = { updated ->
                val index = messages.indexOfFirst { it.id == updated.id }
                if (index >= 0) messages[index] = updated.copy(fromMe = true)
                activity.messageAdapter?.submit(messages)
            },
            onFailure = { failure ->
                if (!activity.handleAuthFailure(failure)) {
                    activity.toast(failure.message ?: "Could not edit message")
                    activity.showChat(chat)
                }
            },
        )
    }
}
