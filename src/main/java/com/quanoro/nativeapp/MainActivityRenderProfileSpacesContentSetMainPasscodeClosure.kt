/*
 * Saves the typed passcode as the main passcode, then shows a toast and reopens the profile spaces
 * screen on success, or shows the error text.
 */
package com.quanoro.nativeapp

import android.widget.EditText
import kotlinx.coroutines.CoroutineScope

internal class MainActivityRenderProfileSpacesContentSetMainPasscodeClosure(
    private val activity: MainActivity,
    private val passcode: EditText,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The field text is sent as it is, with no trimming or empty check here.
        activity.api.setMainPasscode(passcode.text.toString())
            .onSuccess {
                activity.toast("Main passcode saved")
                activity.showProfileSpaces()
            }
            .onFailure { error ->
                if (activity.handleAuthFailure(error)) return
                activity.toast(error.message ?: "Could not set main passcode")
            }
    }
}
