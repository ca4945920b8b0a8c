/*
 * Drives one catalogue song preview through a single MediaPlayer held in a shared AtomicReference,
 * which both functions read and clear. The toggle creates and prepares the player on the first
 * press, then pauses or resumes it on later presses. The stop function releases the player and
 * resets the label and status. The status text also acts as state: while it reads "Loading
 * preview...", further presses are ignored.
 */
package com.quanoro.nativeapp

import android.media.MediaPlayer
import android.widget.FrameLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

/** The catalogue preview's play toggle (MainActivityShowCatalogSongPreviewTogglePreviewClosure): plays the served preview of [source], then pauses and resumes it. */
internal fun MainActivity.Companion.toggleCatalogSongPreview(
    player: AtomicReference<Any?>, source: AtomicReference<Any?>, playButton: FrameLayout, activity: MainActivity, label: TextView, status: TextView,
): Any? {
    val current = player.get() as? MediaPlayer
    when {
        current == null -> {
            // A missing or non-String source stops here with a status message, and no player is
            // created.
            val url = source.get() as? String ?: return Unit.also { status.text = "No preview for this song" }
            status.text = "Loading preview..."
            runCatching {
                // The player is stored before preparation, so a second press during loading finds
                // it and reaches the loading branch instead of creating another player. If setup
                // throws, the reference is cleared and the player is released.
                MediaPlayer().also(player::set).apply {
                    setDataSource(url)
                    setOnPreparedListener { start(); label.text = "❚❚ Pause"; status.text = "Playing preview" }
                    setOnCompletionListener { label.text = "▶ Play preview"; status.text = "" }
                    // compareAndSet clears the reference only if it still holds this player, so an
                    // error from an old player cannot drop a newer one. Returning true marks the
                    // error as handled.
                    setOnErrorListener { mp, _, _ -> status.text = "Preview unavailable"; player.compareAndSet(mp, null); mp.release(); true }
                    prepareAsync()
                }
            }.onFailure { status.text = "Preview unavailable"; (player.getAndSet(null) as? MediaPlayer)?.release() }
        }
        current.isPlaying -> { current.pause(); label.text = "▶ Play preview"; status.text = "Paused" }
        // A player that is still preparing is not playing, so this check keeps a press during
        // loading from calling start before onPrepared runs.
        status.text.toString() == "Loading preview..." -> Unit
        else -> { current.start(); label.text = "❚❚ Pause"; status.text = "Playing preview" }
    }
    // Copies the label into contentDescription so accessibility services announce the current
    // action.
    playButton.contentDescription = label.text
    return Unit
}

/** Stops and releases the preview when its sheet closes (MainActivityShowCatalogSongPreviewStopPreviewClosure). */
internal fun MainActivity.Companion.stopCatalogSongPreview(
    player: AtomicReference<Any?>, source: AtomicReference<Any?>, playButton: FrameLayout, activity: MainActivity, label: TextView, status: TextView,
): Any? {
    (player.getAndSet(null) as? MediaPlayer)?.let { runCatching { it.stop() }; it.release() }
    label.text = "▶ Play preview"; status.text = ""
    return Unit
}
