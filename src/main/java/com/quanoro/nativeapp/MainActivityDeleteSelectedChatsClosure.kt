/*
 * Deletes each selected chat on the server, one call at a time, and looks at the results only
 * after every call has run. Full success ends with a count toast.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityDeleteSelectedChatsClosure(
    private val ids: Set<String>,
    private val activity: MainActivity,
    private val snapshot: List<KrewChat>,
    private val count: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            val results = ids.map { id -> api.deleteChat(id) }
            // Checked first, so an expired session returns without restoring the snapshot or
            // showing a toast.
            results.firstNotNullOfOrNull { it.exceptionOrNull() as? KrewApi.AuthExpiredException }
                ?.let { authFailure -> handleAuthFailure(authFailure); return }
            // Any failure restores the chat list as it was before the delete.
            if (results.any { it.isFailure }) {
                allChats = snapshot
                toast("Could not delete chat")
                showChats()
                return
            }
            // Count 1 reads "Deleted 1 chat"; count 3 reads "Deleted 3 chats".
            toast("Deleted $count chat${if (count == 1) "" else "s"}")
        }
    }
}
