/*
 * Runs a shared social state refresh, bracketing it with profiler phases that log the reason and
 * the total chat message count before and after.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityDeferRealtimeHeavyRefreshClosure(
    private val reason: String,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            KrewStartupProfiler.phase("deferredRefreshStart", "source=$reason")
            val beforeMessages = allChats.sumOf { it.messages.size }
            refreshSharedSocialState()
            KrewStartupProfiler.phase("deferredRefreshEnd", "messagesBefore=$beforeMessages messagesAfter=${allChats.sumOf { chat -> chat.messages.size }}")
            // Reset only once refreshSharedSocialState returns, so the flag stays set for the
            // whole refresh.
            startupRemoteRefreshInFlight = false
        }
    }
}
