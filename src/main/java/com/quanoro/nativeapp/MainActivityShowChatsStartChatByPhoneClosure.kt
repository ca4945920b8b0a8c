/*
 * Tries to open a chat with the typed phone number. On success, it reloads chats from the local
 * database, clears the search field and the activity's search text, and opens the stored snapshot
 * of the new chat, or the returned chat if none is stored. On failure, it re-enables the action
 * button and, unless auth handling takes the error, reports the number as not on Krew and starts
 * an invite.
 */
package com.quanoro.nativeapp

import android.widget.EditText
import android.widget.LinearLayout
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/** Starts a chat with the typed phone number; on failure offers to invite that number. */
internal class MainActivityShowChatsStartChatByPhoneClosure(
    private val activity: MainActivity,
    private val trimmed: String,
    private val search: AtomicReference<EditText?>,
    private val action: LinearLayout,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
                activity.api.startChat(phone = trimmed).onSuccess { chat ->
                    activity.reloadChatsFromLocalDb(false)
                    (search.get() ?: throw UninitializedPropertyAccessException("lateinit property search has not been initialized")).setText("")
                    activity.chatSearch = ""
                    activity.toast("Chat started")
                    // Prefers the locally stored snapshot just reloaded over the chat object
                    // returned by the API.
                    activity.showChat(activity.chatRepository.getChatSnapshot(chat.id) ?: chat)
                }.onFailure { err ->
                    action.isEnabled = true
                    // This return exits invoke from inside the inline onFailure lambda, skipping
                    // the toast and the invite.
                    if (activity.handleAuthFailure(err)) return
                    activity.toast("This number is not on Krew")
                    activity.invitePhone(trimmed)
                }
    }
}
