/*
 * Asks the API to remove the main passcode, then reports the result and refreshes the profile
 * spaces screen on success.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityRenderProfileSpacesContentRemoveMainPasscodeClosure(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.api.removeMainPasscode()
            .onSuccess {
                activity.toast("Main passcode removed")
                activity.showProfileSpaces()
            }
            .onFailure { error ->
                if (activity.handleAuthFailure(error)) return
                // The return above is non-local and ends invoke once handleAuthFailure has taken
                // the error.
                activity.toast(error.message ?: "Could not remove main passcode")
            }
    }
}
