package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

// Coroutine body that registers the push token with the backend; the result is ignored.
internal class KrewFirebaseMessagingServiceRegisterTokenClosure(
    private val session: KrewSession,
    private val token: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Nothing here catches failures; any exception from registerDeviceToken reaches the coroutine
     * running this body.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        KrewApi(session).registerDeviceToken(token)
    }
}
