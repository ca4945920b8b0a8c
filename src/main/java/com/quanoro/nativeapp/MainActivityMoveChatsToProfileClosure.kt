/*
 * Sends the server requests for a chat move to another profile that the UI has already applied,
 * then settles local caches. An expired login stops there; any other failure restores the
 * snapshots; full success confirms each chat and drops it from the source profile's cache.
 */
package com.quanoro.nativeapp

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class MainActivityMoveChatsToProfileClosure(
    private val ids: Set<String>,
    private val activity: MainActivity,
    private val sourceProfileId: String,
    private val snapshots: List<KrewChat>,
    private val before: List<KrewChat>,
    private val targetProfile: KrewProfile,
    private val mainPasscode: String,
    private val moveClientId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val startedAt = System.currentTimeMillis()
        // Calls run one after another for every id, so a failing call does not stop the later
        // ones.
        val moveResults = ids.map { chatId ->
            Log.d("KrewProfileMove", "apiStart chatId=$chatId")
            chatId to activity.api.moveChatProfile(chatId, targetProfile.id, mainPasscode, moveClientId)
        }
        // An auth expiry is handled before other failures and returns without any rollback.
        val authFailure = moveResults.firstOrNull { it.second.exceptionOrNull() is KrewApi.AuthExpiredException }
        if (authFailure != null) {
            val authError = authFailure.second.exceptionOrNull()
            if (authError != null) {
                activity.handleAuthFailure(authError)
                return
            }
        }
        // The first failure's message is the one shown, and rollback covers every id, including
        // ones whose call succeeded.
        val failure = moveResults.firstOrNull { it.second.isFailure }
        if (failure != null) {
            // Undo the optimistic move: restore the source profile's cache and the visible chat list.
            ids.forEach { chatId ->
                activity.api.removeMovedChatPending(targetProfile.id, chatId)
                Log.d("KrewProfileMove", "rollback chatId=$chatId")
            }
            activity.api.upsertCachedChatsForProfile(sourceProfileId, snapshots)
            activity.allChats = before
            activity.toast(failure.second.exceptionOrNull()?.message ?: "Could not move chat. Please try again.")
            activity.showChats()
            return
        }
        moveResults.forEach { (chatId, result) ->
            result.getOrNull()?.chat?.let { movedChat ->
                activity.api.markMovedChatConfirmed(targetProfile.id, movedChat)
            }
            // The chat leaves the source cache even when the result carries no chat to confirm.
            activity.api.removeCachedChatsFromProfile(sourceProfileId, setOf(chatId))
            Log.d("KrewProfileMove", "apiSuccess chatId=$chatId ms=${System.currentTimeMillis() - startedAt}")
        }
        activity.toast("Moved to ${targetProfile.name}")
    }
}
