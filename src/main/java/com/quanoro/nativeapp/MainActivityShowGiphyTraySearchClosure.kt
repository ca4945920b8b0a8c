/*
 * Text watcher for the Giphy search field. On each text change it calls removeCallbacks(null) on
 * the field, then posts a call to loadGiphyTray with the current text, to run 280 ms later. The
 * before and after callbacks do nothing.
 */
package com.quanoro.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

class MainActivityShowGiphyTraySearchClosure(
  private val search: EditText,
  private val searchRun: AtomicReference<Int?>,
  private val state: TextView,
  private val isSticker: Boolean,
  private val activity: MainActivity,
  private val kind: String,
  private val grid: LinearLayout,
) : TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    search.removeCallbacks(null)
    // A null CharSequence becomes an empty query. The shared searchRun reference, the state label,
    // the kind, the sticker flag and the grid are passed through unchanged.
    search.postDelayed({ loadGiphyTray(searchRun, state, isSticker, activity, kind, grid, s?.toString().orEmpty()) }, 280)
  }

  override fun afterTextChanged(s: Editable?) = Unit
}
