/*
 * Forwards each story event from the coordinator to handleRealtimeStoryEvent, one event at a time.
 */
package com.quanoro.nativeapp

import com.quanoro.nativeapp.architecture.realtime.RealtimeCoordinator
import kotlinx.coroutines.CoroutineScope

internal class MainActivityAttachSharedRealtimeCollectorsStoryEventsClosure(
    private val coordinator: RealtimeCoordinator,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Stays suspended until the flow ends or the coroutine is cancelled.
        coordinator.storyEvents.collect(activity::handleRealtimeStoryEvent)
    }
}
