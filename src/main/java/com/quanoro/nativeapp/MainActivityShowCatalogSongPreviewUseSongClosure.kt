/*
 * Saves a catalog track as the profile song from the chosen preview position, then updates the UI
 * from the API result. On success it applies the music locally, closes the preview sheet, opens
 * the profile and refreshes shared social state. On failure it brings the use button back from its
 * loading state and shows the error text.
 */
package com.quanoro.nativeapp

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowCatalogSongPreviewUseSongClosure(
    private val activity: MainActivity,
    private val track: KrewMusicCatalogTrack,
    private val startPositionMs: AtomicReference<Int?>,
    private val dialog: BottomSheetDialog,
    private val useButton: FrameLayout,
    private val bar: ProgressBar
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null start position is sent as 0.
        activity.api.setCatalogProfileMusic(track, startPositionMs.get() ?: 0).onSuccess { music ->
            activity.applyProfileMusicImmediately(music)
            dialog.dismiss()
            activity.showProfile()
            activity.toast("Profile song updated for 24 hours")
            activity.refreshSharedSocialState()
        }.onFailure { exception ->
            useButton.isEnabled = true
            useButton.alpha = 1f
            bar.visibility = View.GONE
            useButton.findViewWithTag<ImageView>("action_icon").visibility = View.VISIBLE
            activity.toast(exception.message ?: "Could not save profile song")
        }
    }
}
