/*
 * Lays out a message body TextView (child 0) with a time view (child 1). The time goes on the
 * body's last line when it fits there and below the body when it does not. onMeasure picks the
 * mode and the size, and onLayout pins the body to the top-left and the time to the bottom-right.
 * In inline mode that corner falls beside the body's last line.
 */
package com.quanoro.nativeapp

import android.content.Context
import android.text.Layout
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class MessageTextLayout(context: Context) : ViewGroup(context) {
    /**
     * Each onMeasure sets this to true when the time shares the body's last line.
     */
    private var inline = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val body = getChildAt(0) as TextView
        val time = getChildAt(1)
        val rawWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Without a width bound, the screen width is used as the limit.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            resources.displayMetrics.widthPixels
        } else {
            rawWidth
        }
        val atMostWidth = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
        time.measure(atMostWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        body.measure(atMostWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        val layout = body.layout
        val lastWidth = if (body.visibility == GONE || layout == null || layout.lineCount <= 0) {
            maxWidth
        } else {
            layout.getLineWidth(layout.lineCount - 1).toInt()
        }
        // Inline needs a visible body whose last line runs left to right, because the time sits at
        // the right edge. The last line plus the time must also fit: with maxWidth 300 and a 60 px
        // time, a 200 px last line gives 260 and stays inline, while a 260 px line gives 320 and
        // stacks.
        inline = body.visibility != GONE &&
            layout != null &&
            layout.lineCount > 0 &&
            layout.getParagraphDirection(layout.lineCount - 1) == Layout.DIR_LEFT_TO_RIGHT &&
            lastWidth + time.measuredWidth <= maxWidth
        val bodyWidth = if (body.visibility == GONE) 0 else body.measuredWidth
        val measuredWidth = if (inline) {
            maxOf(bodyWidth, lastWidth + time.measuredWidth)
        } else {
            maxOf(bodyWidth, time.measuredWidth)
        }
        // Inline height is the taller of the two children, and stacked height puts the time under
        // the body.
        val measuredHeight = if (inline) {
            maxOf(body.measuredHeight, time.measuredHeight)
        } else {
            (if (body.visibility == GONE) 0 else body.measuredHeight) + time.measuredHeight
        }
        setMeasuredDimension(
            resolveSize(measuredWidth, widthMeasureSpec),
            resolveSize(measuredHeight, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val body = getChildAt(0)
        val time = getChildAt(1)
        body.layout(0, 0, body.measuredWidth, body.measuredHeight)
        time.layout(
            measuredWidth - time.measuredWidth,
            measuredHeight - time.measuredHeight,
            measuredWidth,
            measuredHeight,
        )
    }

    override fun generateDefaultLayoutParams() = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
}
