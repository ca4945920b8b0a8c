/*
 * Animator listener that moves the story viewer forward when a story's progress bar finishes. It
 * fills the bar, then shows the next story or closes the viewer after the last one. It shares the
 * viewer's paused flag, progress, current index, render callback and dismiss-refresh flag through
 * AtomicReferences.
 */
package com.quanoro.nativeapp

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.view.View
import android.widget.FrameLayout
import java.util.concurrent.atomic.AtomicReference

class MainActivityShowStoryViewerStartStoryProgressAdvanceClosure internal constructor(
    private val dialog: Dialog,
    private val paused: AtomicReference<Boolean?>,
    private val currentProgressFraction: AtomicReference<Float?>,
    private val track: FrameLayout,
    private val fill: View,
    private val currentIndex: AtomicReference<Int?>,
    private val visibleStories: List<KrewStory>,
    private val renderStory: AtomicReference<((Int) -> Unit)?>,
    private val suppressDismissRefresh: AtomicReference<Boolean?>,
    private val activity: MainActivity
) : AnimatorListenerAdapter() {
    /**
     * Set by onAnimationCancel. An Animator reports onAnimationEnd after a cancel as well, so this
     * flag stops a cancelled run from advancing; it is never reset.
     */
    private var wasCancelled = false

    override fun onAnimationCancel(animation: Animator) {
        wasCancelled = true
    }

    override fun onAnimationEnd(animation: Animator) {
        // Nothing advances when the dialog is already closed or the viewer is paused.
        if (wasCancelled || !dialog.isShowing || paused.get() == true) return
        currentProgressFraction.set(1.0f)
        activity.setProgressWidth(visibleStories, track, fill, 1.0f)
        // currentIndex and renderStory must be set. With 3 stories, index 1 renders index 2, and
        // index 2, the last one, closes the viewer.
        val index = currentIndex.get()!!
        if (index < visibleStories.lastIndex) {
            renderStory.get()!!.invoke(index + 1)
        } else {
            // The flag is cleared before dismiss, so the dismiss handling reads it as false when
            // the viewer closes at the end.
            suppressDismissRefresh.set(false)
            dialog.dismiss()
        }
    }
}
