/*
 * Leaves a circle on the server. On success both local caches for that circle are dropped and the
 * current tab is redrawn, with any tab other than Krew or Chats falling back to the updates view.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityConfirmLeaveCircleApiClosure(
    private val activity: MainActivity,
    private val circle: KrewCircle,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            api.leaveCircle(circle.id).onSuccess {
                circleCache.remove(circle.id); circlePostCache.remove(circle.id)
                toast("Exited circle")
                when (currentTab) { "Krew" -> showKrew(); "Chats" -> showChats(); else -> showUpdates() }
            }.onFailure { error ->
                if (!handleAuthFailure(error)) toast(error.message ?: "Could not exit circle")
            }
        }
    }
}
