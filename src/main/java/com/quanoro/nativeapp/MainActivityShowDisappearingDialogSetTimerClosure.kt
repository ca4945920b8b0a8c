/*
 * Sets or clears a chat's disappearing-message timer on the server. On success it stores a copy of
 * the chat with the new seconds as the active chat and in the repository, then confirms with a
 * toast.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowDisappearingDialogSetTimerClosure(
    private val activity: MainActivity,
    private val chat: KrewChat,
    private val seconds: Int?,
    private val labels: Array<String>,
    private val which: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        activity.api.setChatDisappearing(chat.id, seconds)
            .onSuccess {
                activity.activeChat = chat.copy(disappearSeconds = seconds)
                activity.activeChat?.let { activity.chatRepository.replaceChat(it) }
                // A null seconds value means the timer is off. Otherwise the toast reads
                // labels[which], so which must be a valid index into labels.
                activity.toast(if (seconds == null) "Disappearing messages off" else "Disappearing messages: ${labels[which]}")
            }
            .onFailure {
                if (activity.handleAuthFailure(it)) return
                activity.toast(it.message ?: "Could not update disappearing messages")
            }
    }
}
