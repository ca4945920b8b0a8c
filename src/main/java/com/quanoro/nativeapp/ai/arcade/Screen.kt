/*
 * Wraps an Android Canvas with small helpers for rectangles, circles, centred monospace text and
 * block sprites. All helpers share one Paint, and each sets the colour it needs just before
 * drawing.
 */
package com.quanoro.nativeapp.ai.arcade

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

class Screen(val canvas: Canvas, val ink: Int, val accent: Int, val dim: Int, val danger: Int) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    fun rect(x: Float, y: Float, w: Float, h: Float, color: Int = ink) { paint.color = color; canvas.drawRect(x, y, x+w, y+h, paint) }
    fun circle(x: Float, y: Float, r: Float, color: Int = ink) { paint.color = color; canvas.drawCircle(x,y,r,paint) }
    fun text(value: String, x: Float, y: Float, size: Float = 14f, color: Int = ink) { paint.color=color; paint.textSize=size; paint.typeface=Typeface.MONOSPACE; paint.textAlign=Paint.Align.CENTER; canvas.drawText(value,x,y,paint) }
    fun sprite(kind: String, x: Float, y: Float, size: Float = 24f, color: Int = ink) {
        // Each string is a row, and every '1' becomes a filled square; unknown kinds use a
        // four-row default.
        val rows = when(kind){ "person" -> listOf("01110","01110","00100","11111","00100","01010","10001"); "car" -> listOf("01110","11111","01010","11111","01110","11111","01010"); "bird" -> listOf("01100","11110","10111","01110"); "frog" -> listOf("10001","01110","11111","01110","10001"); "ship" -> listOf("00100","00100","01110","11111","10101"); "tank" -> listOf("00100","10101","11111","11111","10101"); "alien" -> listOf("01010","11111","10101","11111","01010"); "ghost" -> listOf("01110","11111","10101","11111","10101"); else -> listOf("01110","11111","11111","01110") }
        // Cells are square and sized by the longer side, e.g. "person" is 7 rows by 5 columns, so
        // size 30 gives cells of about 4.29, making it 30 tall and about 21 wide.
        val cell = size / maxOf(rows.size, rows[0].length)
        rows.forEachIndexed { ry, row -> row.forEachIndexed { rx, c -> if (c == '1') rect(x + rx * cell, y + ry * cell, cell, cell, color) } }
    }
}
