/*
 * Deletes the messages chosen in a chat's delete dialog one at a time, then shows one toast that
 * sums up the result. Local-only messages, whose id starts with "local-" or is blank, are removed
 * from the chat repository unless they are still in flight. Server messages are deleted through
 * the API with the given scope and are removed locally only after that call succeeds.
 */
package com.quanoro.nativeapp

import android.util.Log

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowDeleteMessagesDialogDeleteSelectedClosure(
    private val selectedMessages: List<KrewMessage>,
    private val activity: MainActivity,
    private val scope: String,
    private val chat: KrewChat
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Counts the messages that could not be removed and picks the final toast; for example, 2
        // gives "2 messages could not sync with the server" and 1 gives "1 message ...".
        var failed = 0
        selectedMessages.forEach { msg ->
            // Messages that never reached the server are only removed locally
            if (msg.id.startsWith("local-") || msg.id.isBlank()) {
                // A local message whose status is pending, sending or locating (any letter case)
                // is counted as failed and is not removed.
                if (setOf("pending", "sending", "locating").contains(msg.status.lowercase())) {
                    failed++
                } else {
                    activity.chatRepository.removeMessages(chat.id, activity.messageIdentityKeys(msg).toSet())
                }
            } else {
                activity.api.deleteMessage(chat.id, msg.id, scope)
                    .onSuccess {
                        Log.d("KrewDelete", "apiSuccess chatId=${chat.id} messageId=${msg.id} scope=$scope")
                        // The local removal is wrapped in preserveMessageScroll, so the list's
                        // scroll handling surrounds the change.
                        activity.preserveMessageScroll {
                            activity.chatRepository.removeMessages(chat.id, activity.messageIdentityKeys(msg).toSet())
                        }
                    }
                    .onFailure {
                        Log.w("KrewDelete", "apiFailed chatId=${chat.id} messageId=${msg.id} scope=$scope", it)
                        // onFailure is inline, so this return leaves invoke at once: the remaining
                        // messages are not processed and no toast is shown.
                        if (activity.handleAuthFailure(it)) return
                        failed++
                    }
            }
        }
        if (failed > 0) activity.toast("$failed message${if (failed == 1) "" else "s"} could not sync with the server")
        else activity.toast(if (scope == "everyone") "Deleted for both" else "Deleted for you")
    }
}
