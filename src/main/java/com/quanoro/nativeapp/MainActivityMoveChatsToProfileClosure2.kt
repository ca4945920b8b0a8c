package com.quanoro.nativeapp

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class MainActivityMoveChatsToProfileClosure2(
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
        val moveResults = ids.map { circleId ->
            Log.d("KrewProfileMove", "apiStart chatId=$circleId")
            circleId to activity.api.moveChatProfile(circleId, targetProfile.id, mainPasscode, moveClientId)
        }
        val authFailure = moveResults.firstOrNull { it.second.exceptionOrNull() is KrewApi.AuthExpiredException }
        if (authFailure != null) {
            val authError = authFailure.second.exceptionOrNull()
            if (authError != null) {
                activity.handleAuthFailure(authError)
                return
            }
        }
        val failure = moveResults.firstOrNull { it.second.isFailure }
        if (failure != null) {
            // Undo the optimistic move: restore the source profile's cache and the visible chat list.
            ids.forEach { circleId ->
                activity.api.removeMovedChatPending(targetProfile.id, circleId)
                Log.d("KrewProfileMove", "rollback chatId=$circleId")
            }
            activity.api.upsertCachedChatsForProfile(sourceProfileId, snapshots)
            activity.allChats = before
            activity.toast(failure.second.exceptionOrNull()?.message ?: "Could not move chat. Please try again.")
            activity.showChats()
            return
        }
        moveResults.forEach { (circleId, result) ->
            result.getOrNull()?.chat?.let { movedChat ->
                activity.api.markMovedChatConfirmed(targetProfile.id, movedChat)
            }
            activity.api.removeCachedChatsFromProfile(sourceProfileId, setOf(circleId))
            Log.d("KrewProfileMove", "apiSuccess chatId=$circleId ms=${System.currentTimeMillis() - startedAt}")
        }
        activity.toast("Moved to ${targetProfile.name}")
    }
}
