/*
 * Keeps a story's viewer list up to date while its viewers sheet is showing, by loading the story
 * from the server and redrawing the viewer rows on each pass.
 */
package com.quanoro.nativeapp

import android.app.Dialog
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class MainActivityShowStoryViewersSheetPollViewersClosure(
    private val dialog: Dialog,
    private val story: KrewStory,
    private val activity: MainActivity,
    private val viewerRows: LinearLayout
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Refreshes the viewer list every three seconds while the sheet is open.
        while (dialog.isShowing) {
            // The server id is used when present. An id that still starts with "local-story-" has
            // no server copy, so polling stops right away.
            val targetId = story.serverStoryId ?: story.id
            if (targetId.startsWith("local-story-")) return
            // A failed load is skipped without a message, and the loop waits and tries again while
            // the sheet is showing.
            activity.api.loadStory(targetId).onSuccess { response ->
                activity.renderViewers(viewerRows, response.viewers)
            }
            delay(3000)
        }
    }
}
