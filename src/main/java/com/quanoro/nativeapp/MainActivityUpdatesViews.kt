package com.quanoro.nativeapp

import android.app.Dialog
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

// The Updates tab's package-level helpers and MainActivity statics, called by MainActivity's closures.

internal const val STORY_DURATION_MS = 5_000L
internal const val STORY_RETRY_MS = 3_000L

/** The text story preview: the caption on the story colour, while no photo or video is chosen. */
internal fun renderTextStoryPreview(
    isStory: Boolean,
    selectedMedia: AtomicReference<MainActivity.NativeAttachment?>,
    mediaPreview: FrameLayout,
    activity: MainActivity,
    storyPreviewEditor: AtomicReference<EditText?>,
    caption: EditText,
    storyBgColor: AtomicReference<String?>,
    storyTextColor: AtomicReference<String?>,
) {
    if (!isStory || selectedMedia.get() != null) return
    storyPreviewEditor.set(caption)
    mediaPreview.removeAllViews()
    mediaPreview.setBackgroundColor(runCatching { Color.parseColor(storyBgColor.get()) }.getOrDefault(0xFF37686B.toInt()))
    val color = runCatching { Color.parseColor(storyTextColor.get()) }.getOrDefault(Color.WHITE)
    mediaPreview.addView(activity.text(caption.text.toString().ifBlank { "Type your story" }, 24f, color, bold = true).apply {
        gravity = Gravity.CENTER; tag = "storyPreviewText"
    }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
}

/** True while [mediaLayer] still shows the media [token] was made for (the viewer has not moved on). */
fun MainActivity.Companion.renderStoryMediaStillCurrent(mediaLayer: FrameLayout, token: String, story: KrewStory): Boolean =
    mediaLayer.tag == token

/** Hides the placeholder and reports the media ready, once per render. */
fun MainActivity.Companion.renderStoryMediaReveal(
    readyNotified: AtomicReference<Boolean?>, placeholder: FrameLayout, openedAt: Long, story: KrewStory, onReady: () -> Unit,
    mediaLayer: FrameLayout, token: String, source: String,
) {
    if (!renderStoryMediaStillCurrent(mediaLayer, token, story) || readyNotified.getAndSet(true) == true) return
    placeholder.visibility = View.GONE
    Log.d("KrewStoryViewer", "mediaReady storyId=${story.id} source=$source ms=${System.currentTimeMillis() - openedAt}")
    onReady()
}

/** Forward-dialog row for a chat: closes the dialog and sends the post into [chat]. */
fun MainActivity.Companion.dismissAndForwardPostToChat(dialog: Dialog, activity: MainActivity, chat: KrewChat, post: KrewPost, label: String): Any? {
    dialog.dismiss()
    Log.d("KrewForward", "postToChat chatId=${chat.id} postId=${post.id} row=$label")
    return activity.lifecycleScope.launch(block = MainActivityShowForwardPostDialogSendToChatClosure(activity, chat, post, post.circleId))
}
