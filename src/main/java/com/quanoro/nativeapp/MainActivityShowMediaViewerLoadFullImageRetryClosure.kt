/*
 * Retry action for the media viewer that calls loadFullImage again with the same frame, spinner,
 * local flag, url, message, image, preview url and opening time it was built with.
 */
package com.quanoro.nativeapp

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

internal class MainActivityShowMediaViewerLoadFullImageRetryClosure(
    private val frame: FrameLayout,
    private val spinner: ProgressBar,
    private val local: Boolean,
    private val activity: MainActivity,
    private val url: String,
    private val message: KrewMessage,
    private val image: ImageView,
    private val previewUrl: String?,
    private val openedAt: Long,
) : () -> Unit {
    override fun invoke() { loadFullImage(frame, spinner, local, activity, url, message, image, previewUrl, openedAt) }
}
