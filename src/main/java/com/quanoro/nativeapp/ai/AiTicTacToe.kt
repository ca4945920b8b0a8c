/*
 * Shows a modal tic-tac-toe game. A nine-character array holds the board, with ' ' marking an
 * empty square, and the buttons and status text are redrawn from it after every change. Each tap
 * places X, then the computer answers with the O square found by a full minimax search. The
 * outcome function is shared by the UI and the search. "Play again" clears the array and redraws
 * the board without closing the dialog.
 */
package com.quanoro.nativeapp.ai

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.math.max
import kotlin.math.min

/** Tic-tac-toe dialog where the user plays X against a minimax opponent. */
object AiTicTacToe {
    fun show(context: Context, name: String, dark: Boolean) {
        val ink = if (dark) Color.WHITE else Color.rgb(27, 35, 43)
        val panel = if (dark) Color.rgb(24, 28, 36) else Color.WHITE
        val board = if (dark) Color.rgb(32, 38, 52) else Color.rgb(237, 241, 246)
        val accent = Color.rgb(52, 126, 130)
        // Index is row * 3 + col, so 0–2 is the top row and 4 is the centre.
        val cells = CharArray(9) { ' ' }
        val buttons = mutableListOf<Button>()
        val status = TextView(context).apply {
            text = "You're X. Your move 😊"; textSize = 17f; gravity = Gravity.CENTER
            setPadding(0, 10, 0, 24); setTextColor(ink)
        }
        // Every button is disabled once outcome is non-null, so a finished game accepts no further
        // taps.
        fun render() {
            buttons.forEachIndexed { i, button ->
                button.text = if (cells[i] == ' ') "" else cells[i].toString()
                button.isEnabled = cells[i] == ' ' && outcome(cells) == null
                button.setTextColor(
                    if (cells[i] == 'X') Color.rgb(43, 158, 162) else Color.rgb(164, 115, 235)
                )
            }
            status.text = when (outcome(cells)) {
                'X' -> "You won! Nicely played 🎉"; 'O' -> "$name wins this one 😊"
                'D' -> "A draw! We're a good match 🤝"; else -> "You're X. Your move 😊"
            }
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 16)
            setBackgroundColor(panel); addView(status)
        }
        // Buttons are appended in index order, which keeps buttons[i] paired with cells[i] for
        // render.
        repeat(3) { row ->
            content.addView(LinearLayout(context).apply {
                repeat(3) { col ->
                    val index = row * 3 + col
                    val cell = Button(context).apply {
                        textSize = 30f; typeface = Typeface.DEFAULT_BOLD
                        contentDescription = "Row ${row + 1}, column ${col + 1}"
                        background = GradientDrawable().apply {
                            setColor(board); cornerRadius = 12 * context.resources.displayMetrics.density
                            setStroke(dp(1, context), if (dark) Color.rgb(54, 64, 78) else Color.rgb(216, 223, 230))
                        }
                        buttons += this
                        setOnClickListener {
                            // Guards against taps on a filled square or after the game has ended.
                            if (cells[index] != ' ' || outcome(cells) != null) return@setOnClickListener
                            cells[index] = 'X'
                            // The computer moves only if X did not just win or fill the board. An
                            // unfinished board always has an empty square, so bestMove never
                            // returns -1 here.
                            if (outcome(cells) == null) cells[bestMove(cells)] = 'O'
                            render()
                        }
                    }
                    addView(cell, LinearLayout.LayoutParams(0, dp(78, context), 1f))
                }
            })
        }
        val dialog = AlertDialog.Builder(context).setTitle("Tic-tac-toe with $name")
            .setView(content).setNegativeButton("Close", null).setPositiveButton("Play again", null).create()
        // The positive button's listener is replaced after the dialog is shown. This overrides
        // AlertDialog's default dismiss, so "Play again" resets the board in place.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(GradientDrawable().apply {
                setColor(panel); cornerRadius = 22 * context.resources.displayMetrics.density
            })
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(accent)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(accent)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                cells.fill(' '); render()
            }
        }
        dialog.show()
    }

    /**
     * Returns 'X' or 'O' for a winner, 'D' for a full board with no line, and null while play
     * continues. Lines are checked first, so a winning move on the last square counts as a win,
     * not a draw.
     */
    internal fun outcome(board: CharArray): Char? {
        // Each progression holds exactly three squares. For example, 0..8 step 4 is 0, 4, 8 and
        // 2..6 step 2 is 2, 4, 6.
        val lines = listOf(0 .. 2, 3 .. 5, 6 .. 8, 0 .. 6 step 3,
            1 .. 7 step 3, 2 .. 8 step 3, 0 .. 8 step 4, 2 .. 6 step 2)
        lines.forEach { line ->
            val a = line.first; val b = line.elementAt(1); val c = line.elementAt(2)
            if (board[a] != ' ' && board[a] == board[b] && board[b] == board[c]) return board[a]
        }
        return if (board.any { it == ' ' }) null else 'D'
    }

    /**
     * Tries each empty square on the caller's array and restores it afterwards. The board is
     * unchanged on return.
     */
    internal fun bestMove(board: CharArray): Int {
        var bestScore = Int.MIN_VALUE; var move = -1
        // Centre first, then corners, then edges; ties keep the earliest square.
        listOf(4, 0, 2, 6, 8, 1, 3, 5, 7).forEach { i ->
            if (board[i] != ' ') return@forEach
            // After O is placed it is X's turn, so the search starts with ai = false at depth 0.
            board[i] = 'O'; val score = minimax(board, false, 0); board[i] = ' '
            // Strict greater-than keeps the first square in the preference order when scores tie.
            if (score > bestScore) { bestScore = score; move = i }
        }
        return move
    }

    /**
     * An O win scores 10 - depth, so faster wins score higher. For example, a win at depth 0
     * scores 10 and one at depth 2 scores 8. An X win scores depth - 10, so a delayed loss is
     * preferred to a quick one.
     */
    private fun minimax(board: CharArray, ai: Boolean, depth: Int): Int {
        when (outcome(board)) {
            'O' -> return 10 - depth; 'X' -> return depth - 10; 'D' -> return 0
        }
        var best = if (ai) Int.MIN_VALUE else Int.MAX_VALUE
        for (i in board.indices) {
            if (board[i] != ' ') continue
            board[i] = if (ai) 'O' else 'X'
            val score = minimax(board, !ai, depth + 1); board[i] = ' '
            best = if (ai) max(best, score) else min(best, score)
        }
        return best
    }

    /**
     * Converts density-independent pixels to whole pixels, truncating any fraction.
     */
    private fun dp(value: Int, context: Context) =
        (value * context.resources.displayMetrics.density).toInt()
}
