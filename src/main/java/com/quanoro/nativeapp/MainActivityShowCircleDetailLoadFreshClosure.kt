/*
 * Loads one circle and its posts as a suspend block run with a CoroutineScope, and renders the
 * detail screen from the result. Both outcomes first drop circleId from the activity's set of
 * refreshing ids. On failure it falls back to the activity's cached circle and cached posts, and
 * replaces the content with an error text only when no cached circle exists.
 */
package com.quanoro.nativeapp

import android.util.Log
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope

/**
 * Loads a circle and its posts and renders the detail screen.
 */
internal class MainActivityShowCircleDetailLoadFreshClosure(
    private val activity: MainActivity,
    private val circleId: String,
    private val headerName: TextView,
    private val headerAvatar: FrameLayout,
    private val content: LinearLayout,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The success value is destructured into the circle and its post list.
        activity.api.loadCircle(circleId)
            .onSuccess { (circle, posts) ->
                activity.circleRefreshingIds.remove(circleId)
                Log.d("KrewFeedRefresh", "success circleId=$circleId posts=${posts.size}")
                activity.renderCircleDetail(headerName, headerAvatar, content, circle, posts)
            }
            .onFailure { err ->
                activity.circleRefreshingIds.remove(circleId)
                Log.d("KrewFeedRefresh", "failed circleId=$circleId reason=${err.message}")
                // If the auth failure was handled, the return exits invoke before any fallback
                // rendering.
                if (activity.handleAuthFailure(err)) return
                val cachedCircle = activity.circleCache[circleId]
                // With no cached circle there is nothing to show, so the content is cleared and
                // replaced with the error text.
                if (cachedCircle == null) {
                    content.removeAllViews()
                    content.addView(activity.emptyText(err.message ?: "Could not load circle"))
                } else {
                    // The cached circle is rendered with its cached posts, or with an empty post
                    // list when none were cached.
                    activity.renderCircleDetail(
                        headerName,
                        headerAvatar,
                        content,
                        cachedCircle,
                        activity.circlePostCache[circleId] ?: emptyList(),
                    )
                    // The toast tells the user the shown data may be stale, because the refresh
                    // failed.
                    activity.toast(err.message ?: "Could not refresh")
                }
            }
    }
}
