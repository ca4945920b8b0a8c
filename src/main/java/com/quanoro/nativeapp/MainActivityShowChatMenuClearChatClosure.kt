/*
 * Asks the server to clear the chat and, on success, drops the locally cached copy of that chat.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowChatMenuClearChatClosure(
    private val activity: MainActivity,
    private val chat: KrewChat,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures taken by handleAuthFailure show nothing more; other failures toast the error
        // message or a fixed fallback.
        activity.api.clearChat(chat.id).fold(
            onSuccess = {
                activity.api.clearCachedChat(chat.id)
            },
            onFailure = {
                if (!activity.handleAuthFailure(it)) activity.toast(it.message ?: "Could not clear chat")
            },
        )
    }
}
