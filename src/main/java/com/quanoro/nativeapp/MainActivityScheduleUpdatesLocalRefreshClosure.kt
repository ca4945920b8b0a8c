/*
 * Reloads cached social data on the Default dispatcher, stores it in the activity and redraws the
 * Updates tab if it is showing.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainActivityScheduleUpdatesLocalRefreshClosure(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.updateMemorySocial(withContext(Dispatchers.Default) { activity.api.cachedSocial() })
        // Falls back to showUpdates(false) when the snapshot callback is absent or yields null.
        if (activity.currentTab == "Updates") activity.updatesRenderSnapshot?.invoke() ?: activity.showUpdates(false)
    }
}
