/*
 * Forwards a message's text to the target chat with the forwarded flag set and toasts the target
 * user's name on success. On failure, auth handling may end it quietly; otherwise the error
 * message or a fallback is shown as a toast.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowForwardDialogForwardMessageClosure(
    private val activity: MainActivity,
    private val target: KrewChat,
    private val message: KrewMessage
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        activity.api.sendMessage(target.id, message.text, forwarded = true)
            .onSuccess { activity.toast("Forwarded to ${target.user.name}") }
            .onFailure {
                if (activity.handleAuthFailure(it)) return
                activity.toast(it.message ?: "Could not forward")
            }
    }
}
