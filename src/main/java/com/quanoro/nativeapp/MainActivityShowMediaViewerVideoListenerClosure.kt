/*
 * Media3 player listener for the media viewer's video. It shows the spinner while buffering, logs
 * the time and starts playback once ready, hides the placeholder and spinner on the first rendered
 * frame, and on error shows the placeholder again with a retry prompt. The timing logs give
 * milliseconds since openedAt; for example, opened at 1000 and ready at 1450 logs ms=450.
 */
package com.quanoro.nativeapp

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import java.util.concurrent.atomic.AtomicReference

internal class MainActivityShowMediaViewerVideoListenerClosure(
    private val spinner: ProgressBar,
    private val openedAt: Long,
    private val message: KrewMessage,
    private val player: ExoPlayer,
    private val firstFrame: AtomicReference<Boolean?>,
    private val placeholder: FrameLayout,
    private val url: String,
    private val startPlayback: AtomicReference<(() -> Unit)?>,
    private val frame: FrameLayout,
    private val activity: MainActivity,
) : Player.Listener {
    /**
     * Reaching READY does not hide the spinner; only the first rendered frame or an error hides
     * it.
     */
    override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_BUFFERING) spinner.visibility = View.VISIBLE
        if (state == Player.STATE_READY) { Log.d("KrewMedia", "videoPrepared ms=${System.currentTimeMillis() - openedAt} messageId=${message.id}")
            player.play() } }
    /**
     * firstFrame makes the hide and the log run only once for as long as the flag stays true.
     */
    override fun onRenderedFirstFrame() { if (firstFrame.get() == true) return; firstFrame.set(true); placeholder.visibility = View.GONE; spinner.visibility = View.GONE
        Log.d("KrewMedia", "firstFrame ms=${System.currentTimeMillis() - openedAt} messageId=${message.id}") }
    /**
     * The url is cut to its first 120 characters in the log.
     */
    override fun onPlayerError(error: PlaybackException) { Log.e("KrewMedia", "Video playback failed messageId=${message.id} url=${url.take(120)}", error)
        spinner.visibility = View.GONE; placeholder.visibility = View.VISIBLE
        // startPlayback must already hold the playback action; a null value throws
        // UninitializedPropertyAccessException, and no retry is shown.
        showMediaRetry(frame, activity, "Could not play video - Retry", startPlayback.get() ?: throw UninitializedPropertyAccessException("lateinit property startPlayback has not been initialized"))
    } }
