/*
 * Unblocks one user through the activity's API; success reloads social data, shows a toast and
 * redraws settings, while failure restores that row's button.
 */
package com.quanoro.nativeapp

import android.widget.TextView
import kotlinx.coroutines.CoroutineScope

internal class MainActivityBlockedUserRowUnblockClosure(
    private val activity: MainActivity,
    private val user: KrewUser,
    private val button: TextView,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.api.unblockUser(user.id)
            .onSuccess {
                activity.api.loadSocial()
                activity.toast("${user.name} unblocked")
                activity.showSettingsScreen()
            }
            .onFailure { error ->
                if (activity.handleAuthFailure(error)) return
                // Auth failures are handled first and end here; otherwise the button goes back to
                // enabled, labelled and opaque so the user can retry.
                button.isEnabled = true
                button.text = "Unblock"
                button.alpha = 1f
                activity.toast(error.message ?: "Could not unblock")
            }
    }
}
