/*
 * Asks the server to flip the circle's pin state, then applies the returned circle to activity
 * state and the cache before toasting and reopening its info.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

/**
 * Toggles the circle's pin state and reopens its info page.
 */
internal class MainActivityShowCircleInfoTogglePinClosure(
    private val activity: MainActivity,
    private val circle: KrewCircle,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.api.toggleCirclePin(circle.id).onSuccess { updated ->
            activity.applyCircleState(updated)
            activity.circleCache[updated.id] = updated
            // The toast text follows the pinned value returned by the server.
            activity.toast(if (updated.pinned) "Circle pinned" else "Circle unpinned")
            // Reopens the page with the updated circle rather than the captured one, so it shows
            // the new pin state.
            activity.showCircleInfo(updated)
        }.onFailure { err ->
            if (activity.handleAuthFailure(err)) return
            // Shown only when handleAuthFailure did not take the error.
            activity.toast(err.message ?: "Could not pin circle")
        }
    }
}
