/*
 * Coroutine body, given a scope it does not use, that reports the end of a call in this chat to
 * the API.
 */
package com.quanoro.nativeapp

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowCallScreenEndCallClosure(
    private val activity: MainActivity,
    private val chat: KrewChat
) : suspend (CoroutineScope) -> Unit {
    // Best-effort call-ended push; failures are only logged.
    override suspend fun invoke(scope: CoroutineScope) {
        // Nothing is returned, so the caller cannot tell whether the report reached the server.
        activity.api.sendCallEnded(chat.id)
            .onFailure { Log.w("KrewCall", "Could not send call end push", it) }
            .onSuccess { Log.d("KrewCall", "call end API sent chat=${chat.id}") }
    }
}
