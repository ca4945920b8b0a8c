/*
 * Listens to one story's video player and reveals the media when it is ready. The reveal comes
 * either from the first rendered frame or from a timed fallback once playback becomes ready. Both
 * paths pass the same readyNotified reference to renderStoryMediaReveal, and the source label
 * records which path fired. On a playback error the player is released and, while this story is
 * still current, an error view with a retry is shown.
 */
package com.quanoro.nativeapp

import android.util.Log
import android.widget.FrameLayout
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.atomic.AtomicReference

class MainActivityRenderStoryMediaPlaybackClosure internal constructor(
    private val openedAt: Long,
    private val story: KrewStory,
    private val player: ExoPlayer,
    private val mediaLayer: FrameLayout,
    private val token: String,
    private val readyNotified: AtomicReference<Boolean?>,
    private val placeholder: FrameLayout,
    private val onReady: () -> Unit,
    private val activity: MainActivity,
    private val onPlayerChanged: (ExoPlayer?) -> Unit,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Events are dropped when renderStoryMediaStillCurrent rejects this layer, token and story
        // pairing.
        if (!MainActivity.renderStoryMediaStillCurrent(mediaLayer, token, story)) return
        if (playbackState == Player.STATE_READY) {
            // This logs the milliseconds from openedAt to the ready state.
            Log.d(
                "KrewMedia",
                "videoPrepared ms=${System.currentTimeMillis() - openedAt} storyId=${story.id}",
            )
            player.play()
            // Reveal the media even if no first frame is reported shortly after becoming ready.
            mediaLayer.postDelayed({
                // The same currency check is repeated inside the reveal, since 700 ms later the
                // layer may show another story.
                MainActivity.renderStoryMediaReveal(
                    readyNotified = readyNotified,
                    placeholder = placeholder,
                    openedAt = openedAt,
                    story = story,
                    onReady = onReady,
                    mediaLayer = mediaLayer,
                    token = token,
                    source = "readyFallback",
                )
            }, 700L)
        }
    }

    override fun onRenderedFirstFrame() {
        MainActivity.renderStoryMediaReveal(
            readyNotified = readyNotified,
            placeholder = placeholder,
            openedAt = openedAt,
            story = story,
            onReady = onReady,
            mediaLayer = mediaLayer,
            token = token,
            source = "rendered",
        )
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("KrewStoryViewer", "mediaLoadFailed reason=video prepare failed storyId=${story.id}", error)
        // The player is released before the currency check, so it is freed even when the story is
        // no longer shown.
        player.release()
        if (!MainActivity.renderStoryMediaStillCurrent(mediaLayer, token, story)) return
        // Retry reruns renderStoryMedia with the same layer, story and both callbacks.
        activity.showStoryMediaError(
            mediaLayer = mediaLayer,
            story = story,
            message = "Could not load story",
            retry = { activity.renderStoryMedia(mediaLayer, story, onReady, onPlayerChanged) },
        )
    }
}
