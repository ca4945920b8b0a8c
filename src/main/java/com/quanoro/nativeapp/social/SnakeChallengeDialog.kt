/*
 * Runs a Snake game inside a bottom-anchored dialog whose moves come from a timer on the main
 * looper. show() builds the score label, a grid of cells and the d-pad, and keeps the snake, food,
 * direction and score as locals that the tick Runnable and the button listeners share. Buttons
 * only queue a direction; each tick applies it, moves the head, grows or trims the tail, repaints
 * and posts the next tick. A crash stops the loop and reports score and elapsed seconds, and
 * dismissing the dialog also stops it.
 */
package com.quanoro.nativeapp.social

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quanoro.nativeapp.R
import kotlin.math.roundToInt

/**
 * The Snake mini-game on a 16×16 board, steered with the d-pad at the bottom of its dialog.
 */
class SnakeChallengeDialog(
    private val activity: AppCompatActivity,
    private val dark: () -> Boolean,
    private val completed: (score: Int, seconds: Int) -> Unit,
) {
    /**
     * Board side length, used for the grid's row and column counts, the index-to-cell mapping and
     * the wall test.
     */
    private val size = 16
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set when play begins, so the reported duration runs from the first frame.
     */
    private var startedAt = 0L
    private data class Cell(val x: Int, val y: Int)

    fun show() {
        val dialog = Dialog(activity, R.style.KrewDialogNoAnimation)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(14), dp(16), dp(22))
            background = round(if (dark()) Color.rgb(20, 24, 34) else Color.WHITE, 24)
        }
        val scoreLabel = TextView(activity).apply { text = "SNAKE     SCORE 0000"; textSize = 19f; setTextColor(fg()); gravity = Gravity.CENTER }
        val board = GridLayout(activity).apply { rowCount = size; columnCount = size; background = round(if (dark()) Color.rgb(10, 14, 23) else Color.rgb(219, 232, 200), 12); setPadding(dp(4), dp(4), dp(4), dp(4)) }
        /**
         * GridLayout fills row by row, so index i is Cell(i % size, i / size); index 37 is Cell(5,
         * 2).
         */
        val views = Array(size * size) { val v = TextView(activity); v.layoutParams = GridLayout.LayoutParams().apply { width = dp(18); height = dp(18); setMargins(1, 1, 1, 1) }; board.addView(v); v }
        /**
         * The head is element 0; the snake starts facing right, with food on the same row.
         */
        val body = mutableListOf(Cell(7, 8), Cell(6, 8), Cell(5, 8))
        var food = Cell(12, 8)
        /**
         * pending values hold the latest steer; dx and dy change only at the start of a tick.
         */
        var dx = 1; var dy = 0; var pendingX = 1; var pendingY = 0; var score = 0; var alive = true
        // A 180° turn against the current direction is ignored
        fun steer(nextX: Int, nextY: Int, source: Button) { source.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); if (nextX != -dx || nextY != -dy) { pendingX = nextX; pendingY = nextY } }
        /**
         * lateinit lets the Runnable post itself again for the next tick.
         */
        lateinit var step: Runnable
        step = Runnable {
            if (!alive) return@Runnable
            dx = pendingX; dy = pendingY
            val next = Cell(body.first().x + dx, body.first().y + dy)
            // Leaving the board or hitting any body cell ends the game.
            if (next.x !in 0 until size || next.y !in 0 until size || next in body) {
                alive = false; scoreLabel.text = "GAME OVER   SCORE $score"
                // Duration is whole seconds, raised to at least 3.
                completed(score, ((System.currentTimeMillis() - startedAt) / 1000).toInt().coerceAtLeast(3))
                return@Runnable
            }
            // Adding a head without removing the tail grows the snake by one after eating.
            body.add(0, next)
            if (next == food) {
                score++
                val free = (0 until size * size).map { Cell(it % size, it / size) }.filterNot { it in body }
                // randomOrNull is null only when no free cell is left, and then the food stays
                // where it is.
                food = free.randomOrNull() ?: food
            } else body.removeLast()
            redraw(views, food, body)
            scoreLabel.text = "SNAKE     SCORE ${score.toString().padStart(4, '0')}"
            // The delay shrinks by 5 ms per point, from 330 down to a floor of 110, reached at
            // score 44; at score 10 it is 280 ms.
            handler.postDelayed(step, (330 - score * 5).coerceAtLeast(110).toLong())
        }
        val up = arrow("▲"); val down = arrow("▼"); val left = arrow("◀"); val right = arrow("▶")
        up.setOnClickListener { steer(0, -1, up) }; down.setOnClickListener { steer(0, 1, down) }
        left.setOnClickListener { steer(-1, 0, left) }; right.setOnClickListener { steer(1, 0, right) }
        val pad = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            addView(up); addView(LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; addView(left); addView(right) }); addView(down)
        }
        root.addView(scoreLabel); root.addView(board); root.addView(pad)
        /**
         * Dismissing clears alive and any queued tick, so no tick runs against the closed dialog.
         */
        dialog.setContentView(root); dialog.setOnDismissListener { alive = false; handler.removeCallbacks(step) }
        dialog.show(); dialog.window?.apply { setBackgroundDrawableResource(android.R.color.transparent); setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); setGravity(Gravity.BOTTOM) }
        /**
         * The first tick waits 450 ms after the opening frame.
         */
        startedAt = System.currentTimeMillis(); redraw(views, food, body); handler.postDelayed(step, 450)
    }

    private fun redraw(views: Array<TextView>, food: Cell, body: List<Cell>) {
        // Food is matched before the body, so its colour wins if both share a cell.
        views.forEachIndexed { i, view -> val cell = Cell(i % size, i / size); view.setBackgroundColor(when (cell) { food -> Color.rgb(245, 166, 35); in body -> Color.rgb(55, 130, 134); else -> Color.TRANSPARENT }) }
    }
    private fun arrow(label: String) = Button(activity).apply { text = label; textSize = 24f; setTextColor(fg()); background = round(if (dark()) Color.rgb(31, 39, 55) else Color.rgb(231, 238, 242), 18); layoutParams = LinearLayout.LayoutParams(dp(88), dp(68)).apply { setMargins(dp(9), dp(7), dp(9), dp(7)) } }
    /**
     * dp rounds to whole pixels; at density 2.75, dp(18) is 49.5 and rounds to 50.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).roundToInt(); private fun fg() = if (dark()) Color.WHITE else Color.rgb(17, 24, 39)
    private fun round(c: Int, r: Int) = GradientDrawable().apply { setColor(c); cornerRadius = dp(r).toFloat() }
}
