/*
 * Deletes one highlight through the api and, on success, redraws the highlights manager into the
 * captured container. A failure only shows a toast with the error message or a fallback.
 */
package com.quanoro.nativeapp

import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope

internal class MainActivityRenderHighlightsManagerDeleteClosure(
    private val activity: MainActivity,
    private val highlight: KrewHighlight,
    private val container: LinearLayout,
    private val social: KrewSocialProfile,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            api.deleteHighlight(highlight.id).onSuccess { renderHighlightsManager(container, social) }.onFailure { toast(it.message ?: "Could not delete highlight") }
        }
    }
}
