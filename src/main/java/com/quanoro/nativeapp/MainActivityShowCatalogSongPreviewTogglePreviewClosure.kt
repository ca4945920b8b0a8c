/*
 * Adapts the toggle function to a no-argument callback. It captures the same shared player and
 * source references and views as the stop callback, so both act on one preview player, and it
 * forwards them on each press.
 */
package com.quanoro.nativeapp

import android.widget.FrameLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

class MainActivityShowCatalogSongPreviewTogglePreviewClosure(
    private val player: AtomicReference<Any?>,
    private val source: AtomicReference<Any?>,
    private val playButton: FrameLayout,
    private val activity: MainActivity,
    private val label: TextView,
    private val status: TextView
) : () -> Any? {
    override fun invoke(): Any? {
        return MainActivity.toggleCatalogSongPreview(player, source, playButton, activity, label, status)
    }
}
