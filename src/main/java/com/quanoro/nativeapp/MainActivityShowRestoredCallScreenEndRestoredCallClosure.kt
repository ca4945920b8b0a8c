/*
 * Suspending closure that, when the restored call ended locally, sends a call-ended notice for the
 * chat through the activity's api and logs whether sending failed or succeeded.
 */
package com.quanoro.nativeapp

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowRestoredCallScreenEndRestoredCallClosure(
    private val endedByRemote: Boolean,
    private val activity: MainActivity,
    private val chat: KrewChat
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A call ended by the remote side sends nothing from here.
        if (!endedByRemote) {
            activity.api.sendCallEnded(chat.id).onFailure {
                Log.w("KrewCall", "Could not send call end push", it)
            }.onSuccess {
                Log.d("KrewCall", "call end API sent chat=${chat.id}")
            }
        }
    }
}
