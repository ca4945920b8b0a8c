/*
 * Sends the captured token through the activity's api inside a coroutine and only logs the result,
 * so the user sees nothing either way.
 */
package com.quanoro.nativeapp

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class MainActivityRegisterPushTokenClosure(
    private val activity: MainActivity,
    private val token: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed registration is logged with its throwable and is not retried here.
        activity.api.registerDeviceToken(token).onSuccess {
            Log.d("KrewFirebase", "FCM token registered")
        }.onFailure { error ->
            Log.e("KrewFirebase", "FCM token registration failed", error)
        }
    }
}
