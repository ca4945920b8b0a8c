/*
 * Changes whether online and last-seen status are shown. On success it toasts the state the server
 * returned and re-renders chats from the local database.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowSettingsScreenPresencePrivacyClosure(
    private val activity: MainActivity,
    private val enabled: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.api.updatePresencePrivacy(enabled).onSuccess { profile ->
            activity.toast(if (profile.showPresence) "Online & last seen enabled" else "Online & last seen hidden")
            activity.reloadChatsFromLocalDbAndRender()
        }.onFailure { error ->
            if (activity.handleAuthFailure(error)) return@onFailure
            // return@onFailure leaves only this lambda. For a non-auth failure the error is shown
            // as a toast and the settings screen is redrawn.
            activity.toast(error.message ?: "Could not update privacy")
            activity.showSettingsScreen()
        }
    }
}
