/*
 * Draws a fixed decorative waveform with a draggable window that spans 30 seconds of a track, and
 * reports the chosen start second. The window's pixel width and left edge are worked out from the
 * duration and the start on each draw and touch. Dragging centres the window under the finger,
 * stores the new start, ticks haptics and calls onStartChanged. A track of 30 seconds or less
 * fills the width and disables dragging.
 */
package com.quanoro.nativeapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

import kotlin.math.roundToInt

class MusicClipSelectorView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val waveform = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(98, 112, 132)
        strokeWidth = 3f * density
        strokeCap = Paint.Cap.ROUND
    }
    private val selectedWaveform = Paint(waveform).apply { color = Color.rgb(70, 205, 198) }
    private val shade = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(145, 10, 13, 20) }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(70, 205, 198)
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }
    private val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(70, 205, 198) }
    private var durationSeconds = 30
    private var startSeconds = 0
    /**
     * Holds the start second of the last haptic tick, or -1 before the first tick.
     */
    private var lastHapticSecond = -1

    var onStartChanged: ((Int) -> Unit)? = null

    fun setTrackDuration(seconds: Int) {
        // Durations under 30 become 30, and the start is clamped to the new end without calling
        // onStartChanged.
        durationSeconds = seconds.coerceAtLeast(30)
        startSeconds = startSeconds.coerceAtMost(maxStart())
        invalidate()
    }

    private fun maxStart(): Int = (durationSeconds - 30).coerceAtLeast(0)

    private fun windowWidth(): Float {
        if (width <= 0) return 0f
        // For example, a 600 px view and a 120 s track give 150 px, but the result never goes
        // below 72 dp or above the full width. It is 0 before layout.
        return (width * (30f / durationSeconds)).coerceIn(72f * density, width.toFloat())
    }

    private fun windowLeft(): Float {
        val usable = (width - windowWidth()).coerceAtLeast(0f)
        // The start maps linearly across the free space: with 450 px free and maxStart 90, start
        // 45 puts the left edge at 225 px.
        return if (maxStart() == 0) 0f else usable * startSeconds / maxStart()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height / 2f
        val left = windowLeft()
        val right = left + windowWidth()
        repeat(44) { index ->
            val x = width * (index + 0.5f) / 44f
            // These are pseudo-random heights, not audio: the remainder runs from 0 to 28, so each
            // bar is 20% to 75% of the height.
            val amplitude = 0.2f + ((index * 37 + 11) % 29) / 28f * 0.55f
            val halfHeight = height * amplitude / 2f
            val paint = if (x in left..right) selectedWaveform else waveform
            canvas.drawLine(x, centerY - halfHeight, x, centerY + halfHeight, paint)
        }
        if (left > 0f) canvas.drawRect(0f, 0f, left, height.toFloat(), shade)
        if (right < width) canvas.drawRect(right, 0f, width.toFloat(), height.toFloat(), shade)
        // The 1 dp inset keeps the 2 dp border stroke inside the view.
        val rect = RectF(left + density, density, right - density, height - density)
        canvas.drawRoundRect(rect, 9f * density, 9f * density, border)
        canvas.drawRoundRect(RectF(left, 0f, left + 7f * density, height.toFloat()), 5f * density, 5f * density, handle)
        canvas.drawRoundRect(RectF(right - 7f * density, 0f, right, height.toFloat()), 5f * density, 5f * density, handle)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (maxStart() == 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // This keeps a scrolling parent from taking over the drag until the finger is
                // lifted.
                parent?.requestDisallowInterceptTouchEvent(true)
                val maxLeft = (width - windowWidth()).coerceAtLeast(1f)
                val left = (event.x - windowWidth() / 2f).coerceIn(0f, maxLeft)
                // With a 600 px width and a 150 px window, a touch at x 300 gives left 225, and
                // 225 / 450 × 90 rounds to 45.
                val nextStart = (left / maxLeft * maxStart()).roundToInt().coerceIn(0, maxStart())
                if (nextStart != startSeconds) {
                    startSeconds = nextStart
                    // Ticks once per 5-second bucket; -1 / 5 is 0, so the first tick comes at
                    // second 5.
                    if (nextStart / 5 != lastHapticSecond / 5) {
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        lastHapticSecond = nextStart
                    }
                    onStartChanged?.invoke(nextStart)
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
