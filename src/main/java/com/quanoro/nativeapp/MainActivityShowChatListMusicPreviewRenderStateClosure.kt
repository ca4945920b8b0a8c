/*
 * Forwards each profile music playback state to the shared render function, together with the
 * spinner, play/pause icon, button and status views captured at creation.
 */
package com.quanoro.nativeapp

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

internal class MainActivityShowChatListMusicPreviewRenderStateClosure(
    private val spinner: ProgressBar,
    private val playPauseIcon: ImageView,
    private val playPause: FrameLayout,
    private val status: TextView,
) : (MainActivity.ProfileMusicPlaybackState) -> Unit {
    override fun invoke(state: MainActivity.ProfileMusicPlaybackState) {
        MainActivity.showChatListMusicPreviewRenderState(spinner, playPauseIcon, playPause, status, state)
    }
}
