package com.quanoro.nativeapp

import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowGiphyTrayLoadClosure(
  private val activity: MainActivity,
  private val query: String,
  private val kind: String,
  private val runId: Int,
  private val searchRun: AtomicReference<Int?>,
  private val grid: LinearLayout,
  private val state: TextView,
  private val isSticker: Boolean,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val tiles = activity.fetchGiphyMedia(query, kind)
    // Ignore results of a search that has since been superseded.
    if (runId != searchRun.get()) return
    renderGiphyTray(grid, state, isSticker, activity, tiles)
  }
}
