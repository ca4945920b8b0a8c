/*
 * Pins the chosen achievements through the api, then toasts and redraws the achievements manager
 * into the same shell.
 */
package com.quanoro.nativeapp

import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope

internal class MainActivityRenderAchievementsManagerPinClosure(
    private val activity: MainActivity,
    private val chosen: List<String>,
    private val shell: LinearLayout,
    private val profile: KrewSocialProfile,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            api.pinAchievements(chosen).onSuccess {
                toast("Achievements pinned")
                // The redraw gets the profile captured when this block was built, not a copy
                // returned by the pin call.
                renderAchievementsManager(shell, profile)
            }.onFailure { toast(it.message ?: "Could not pin achievements") }
        }
    }
}
