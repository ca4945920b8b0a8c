/*
 * Moves one highlight up one slot by sending the reordered id list to the api, and redraws the
 * manager on success.
 */
package com.quanoro.nativeapp

import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope

internal class MainActivityRenderHighlightsManagerMoveUpClosure(
    private val highlights: List<KrewHighlight>,
    private val activity: MainActivity,
    private val index: Int,
    private val container: LinearLayout,
    private val social: KrewSocialProfile,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            val ids = highlights.map { it.id }.toMutableList()
            // The id is removed and then inserted one slot earlier, so [a, b, c] at index 2 gives
            // [a, c, b]. An index of 0 would throw.
            ids.add(index - 1, ids.removeAt(index))
            api.reorderHighlights(ids).onSuccess { renderHighlightsManager(container, social) }.onFailure { toast(it.message ?: "Could not reorder") }
        }
    }
}
