/*
 * Keeps the text story preview in step with the caption as the user types. On each qualifying
 * change, it redraws through renderTextStoryPreview using the shared media, editor and colour
 * references. The redraw therefore reflects the latest caption and the currently chosen background
 * and text colours. The before and after callbacks do nothing.
 */
package com.quanoro.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout

import java.util.concurrent.atomic.AtomicReference

/** Re-renders the text story preview while the caption changes and no media is selected. */
class MainActivityShowCreateTextPostCaptionPreviewClosure(
    private val mediaPreview: FrameLayout,
    private val selectedMedia: AtomicReference<MainActivity.NativeAttachment?>,
    private val isStory: Boolean,
    private val activity: MainActivity,
    private val storyPreviewEditor: AtomicReference<EditText?>,
    private val caption: EditText,
    private val storyBgColor: AtomicReference<String?>,
    private val storyTextColor: AtomicReference<String?>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) =
        Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Both conditions must hold: a hidden preview or any attached media means no redraw for
        // this change.
        if (mediaPreview.visibility == View.VISIBLE && selectedMedia.get() == null) {
            renderTextStoryPreview(
                isStory,
                selectedMedia,
                mediaPreview,
                activity,
                storyPreviewEditor,
                caption,
                storyBgColor,
                storyTextColor
            )
        }
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
