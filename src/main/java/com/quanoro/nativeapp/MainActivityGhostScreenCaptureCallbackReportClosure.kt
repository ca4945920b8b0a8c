/*
 * Reports a Ghost Chat screenshot to the server and toasts the outcome.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityGhostScreenCaptureCallbackReportClosure(
    private val activity: MainActivity,
    private val ghost: KrewGhostSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures go to handleAuthFailure first; a toast with the error message or a default
        // appears only when it returns false.
        activity.api.reportGhostScreenshot(ghost.id)
            .onSuccess { activity.toast("Screenshot activity was shared in this Ghost Chat") }
            .onFailure { if (!activity.handleAuthFailure(it)) activity.toast(it.message ?: "Could not share screenshot activity") }
    }
}
