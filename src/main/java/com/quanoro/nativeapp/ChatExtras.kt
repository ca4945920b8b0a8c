/*
 * Shows full-size images and Giphy results inside views built by the activity. loadFullImage
 * decodes a bitmap on Dispatchers.IO within the activity's lifecycle scope. If that fails, it
 * places a label through showMediaRetry, and the label's retry closure is built from the same
 * arguments. loadGiphyTray stores a new run number in the shared AtomicReference before launching
 * a search. renderGiphyTray rebuilds the result list as tappable text rows. All view changes
 * happen after withContext returns, back in the lifecycle scope.
 */
package com.quanoro.nativeapp

import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads the full image of [message] into the media viewer (from the cache or the network), with a retry on failure. */
fun loadFullImage(
    frame: FrameLayout, spinner: ProgressBar, local: Boolean, activity: MainActivity, url: String, message: KrewMessage, image: ImageView,
    previewUrl: String?, openedAt: Long,
) {
    // The spinner is shown before launching, so a retry shows it again; it is hidden once decoding
    // ends, whatever the outcome.
    spinner.visibility = View.VISIBLE
    activity.lifecycleScope.launch {
        val bitmap = withContext(Dispatchers.IO) {
            // A local url is parsed as a file URI and its path opened directly; otherwise the
            // media cache supplies the file. An exception, a null path or a file BitmapFactory
            // cannot decode all give null.
            runCatching { (if (local) android.net.Uri.parse(url).path?.let(::File) else activity.mediaCache.resolveOrDownload(url))?.let { BitmapFactory.decodeFile(it.path) } }.getOrNull()
        }
        spinner.visibility = View.GONE
        if (bitmap == null) {
            // The retry closure receives every argument of this call, including the original
            // openedAt.
            showMediaRetry(frame, activity, "Could not load image - Retry", MainActivityShowMediaViewerLoadFullImageRetryClosure(frame, spinner, local, activity, url, message, image, previewUrl, openedAt))
        } else {
            image.setImageBitmap(bitmap)
            // Logs the delay from opening the viewer to display: opened at 1000 ms and shown at
            // 1350 ms logs ms=350.
            android.util.Log.d("KrewMedia", "imageShown ms=${System.currentTimeMillis() - openedAt} messageId=${message.id}")
        }
    }
}

/** A "retry" label over the media viewer; tapping it removes the label and runs [retry]. */
fun showMediaRetry(frame: FrameLayout, activity: MainActivity, label: String, retry: () -> Unit) {
    // Removing any earlier label by its tag keeps at most one retry label in the frame when loads
    // fail repeatedly.
    frame.findViewWithTag<View>("mediaRetry")?.let(frame::removeView)
    val view = activity.text(label, 15f, android.graphics.Color.WHITE, bold = true).apply {
        tag = "mediaRetry"; setPadding(activity.dp(16), activity.dp(10), activity.dp(16), activity.dp(10))
        // The label removes itself before retry runs, so a failing retry can add a fresh one.
        setOnClickListener { frame.removeView(this); retry() }
    }
    frame.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
}

/** Starts a Giphy search (or trending when [query] is blank); an older search's answer is dropped. */
fun loadGiphyTray(searchRun: AtomicReference<Int?>, state: TextView, isSticker: Boolean, activity: MainActivity, kind: String, grid: LinearLayout, query: String) {
    // A null counter counts as 0, so the first run is 1. The launched block receives both runId
    // and searchRun so it can compare them.
    val runId = (searchRun.get() ?: 0) + 1
    searchRun.set(runId)
    state.text = "Loading…"
    activity.lifecycleScope.launch(block = MainActivityShowGiphyTrayLoadClosure(activity, query, kind, runId, searchRun, grid, state, isSticker))
}

/**
 * Replaces all rows with one text row per tile. An empty list shows a not-found message worded for
 * stickers or GIFs, and any result clears the state text. A tap on a row sends that item to the
 * active chat.
 */
fun renderGiphyTray(grid: LinearLayout, state: TextView, isSticker: Boolean, activity: MainActivity, tiles: List<MainActivity.GiphyMedia>) {
    grid.removeAllViews()
    state.text = if (tiles.isEmpty()) "No ${if (isSticker) "stickers" else "GIFs"} found" else ""
    tiles.forEach { item ->
        grid.addView(activity.text(item.title, 15f).apply {
            tag = "giphy:${item.title}"; setPadding(0, activity.dp(10), 0, activity.dp(10)); setOnClickListener { activity.sendGiphyToActiveChat(item) }
        })
    }
}
