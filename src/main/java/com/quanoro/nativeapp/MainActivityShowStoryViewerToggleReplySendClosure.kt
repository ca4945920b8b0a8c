/*
 * Text watcher for the story reply box. It shows the send icon only while the text contains a
 * non-whitespace character and sets it to GONE when the text is blank or null.
 */
package com.quanoro.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView

class MainActivityShowStoryViewerToggleReplySendClosure internal constructor(
    private val storyReplySend: ImageView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        storyReplySend.visibility = if (s?.isBlank() == false) View.VISIBLE else View.GONE
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
