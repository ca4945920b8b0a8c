/*
 * Shows a list of game titles and runs the chosen game in its own dialog. Snake, Connect Four and
 * Rock–Paper–Scissors are built here, tic-tac-toe is handed to AiTicTacToe, and every other title
 * goes to RetroArcade. Each game builds a vertical panel of views and keeps its state in local
 * variables that its click handlers and redraw functions share. Every dialog is recolored by
 * style() once it is shown, using colors from palette(dark). Snake advances on a Handler tied to
 * the main looper, so its tick, the button clicks and the redraws all run on the UI thread.
 */
package com.quanoro.nativeapp.ai

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.random.Random

/** Small games to play with the assistant. */
object AiGames {

    /**
     * Color set for one theme: surface is the panel and dialog background, alt is the board and
     * button fill, foreground is text, muted is hint text, and primary colors the snake, player
     * 1's discs and the dialog buttons.
     */
    private data class Colors(
        val surface: Int,
        val alt: Int,
        val foreground: Int,
        val muted: Int,
        val primary: Int,
    )

    fun showPicker(context: Context, name: String, dark: Boolean) {
        val items = arrayOf(
            "Snake", "Tic-tac-toe", "Connect Four", "Rock–Paper–Scissors",
            "Block Drop", "Road Racer", "Turbo Racer", "Brick Breaker", "Retro Pong",
            "Space Shooter", "Alien Defense", "Tank Battle", "Maze Escape",
            "Road Hopper", "Catch Game", "Sky Flyer", "Bomb Drop",
            "Target Shooter", "Stack Tower", "Goal Kick", "Mini Tennis",
            "Pixel Runner", "Coin Collector", "Ghost Maze", "2048 Mini",
            "Memory Match", "Higher or Lower", "Worm Battle", "Krew Kart",
            "Pixel Duel", "Krew Survival",
        )

        /**
         * The index of the tapped item picks the game. Indices 0–3 are handled here, and any other
         * index passes items[which] to RetroArcade, so changing the array order changes what each
         * title opens.
         */
        dialog(context, "Play with $name", dark, items) { which ->
            when (which) {
                0 -> snake(context, name, dark)
                1 -> AiTicTacToe.show(context, name, dark)
                // A second chooser sets the mode: item 1 starts two-player play on one device, and
                // item 0 plays against the computer.
                2 -> dialog(context, "Connect Four", dark, arrayOf("Play against $name", "Two players on this phone")) {
                    connectFour(context, name, dark, twoPlayers = it == 1)
                }.show()
                3 -> rps(context, name, dark)
                else -> RetroArcade.show(context, name, dark, items[which])
            }
        }.show()
    }

    /**
     * A grid coordinate. As a data class it compares by value, which is what makes head == food
     * work.
     */
    private data class Cell(val x: Int, val y: Int)

    private fun snake(context: Context, name: String, dark: Boolean) {
        val c = palette(dark)
        val size = 16
        /**
         * The body is stored head first and starts three cells long, moving right along row 8.
         */
        var body = mutableListOf(Cell(8, 8), Cell(7, 8), Cell(6, 8))
        var food = Cell(12, 8)
        // ndx/ndy hold the requested direction, applied on the next tick
        var dx = 1; var dy = 0; var ndx = dx; var ndy = dy
        var score = 0
        val handler = Handler(Looper.getMainLooper())
        var running = true
        val root = panel(context, c)
        val scoreLabel = text(context, "SNAKE     SCORE 0000", 15f, c.foreground, bold = true).apply {
            typeface = Typeface.MONOSPACE
            gravity = Gravity.CENTER
            setPadding(0, 4, 0, 10)
        }
        val hint = text(context, "Use the arrows to guide the snake", 13f, c.muted).apply {
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 8)
        }
        root.addView(scoreLabel)
        root.addView(hint)
        val board = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(c.alt, context, 10)
            setPadding(dp(context, 5), dp(context, 5), dp(context, 5), dp(context, 5))
        }
        /**
         * Cells are indexed [y][x], the same order redraw reads them.
         */
        val cells = Array(size) { Array(size) { null as TextView? } }
        for (y in 0 until size) {
            val row = LinearLayout(context)
            for (x in 0 until size) {
                TextView(context).also {
                    it.contentDescription = "Snake board"
                    cells[y][x] = it
                }.let { row.addView(it, LinearLayout.LayoutParams(0, dp(context, 15), 1f).apply { setMargins(1, 1, 1, 1) }) }
            }
            board.addView(row)
        }
        root.addView(board, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        /**
         * Repaints all 256 cells. Food is checked before the body, so it shows even if it shares a
         * cell with a segment.
         */
        fun redraw() {
            for (y in 0 until size) for (x in 0 until size) cells[y][x]?.setBackgroundColor(
                when {
                    x == food.x && y == food.y -> Color.rgb(238, 166, 64)
                    body.any { it.x == x && it.y == y } -> c.primary
                    dark -> Color.rgb(15, 19, 25)
                    else -> Color.rgb(221, 230, 222)
                },
            )
            scoreLabel.text = "SNAKE     SCORE ${score.toString().padStart(4, '0')}"
        }

        var tick: Runnable? = null
        /**
         * Picks a random cell not covered by the body. When no cell is free, it falls back to
         * Cell(0, 0).
         */
        fun newFood() = (0 until size).flatMap { y -> (0 until size).map { x -> Cell(x, y) } }
            .filterNot { cell -> body.any { it.x == cell.x && it.y == cell.y } }
            .randomOrNull() ?: Cell(0, 0)
        /**
         * Resets all state, then removes any pending tick before posting a new one. Without the
         * removal, pressing New game during play would start a second tick chain and the snake
         * would move twice as often.
         */
        fun newGame() {
            body = mutableListOf(Cell(8, 8), Cell(7, 8), Cell(6, 8)); food = Cell(12, 8)
            dx = 1; dy = 0; ndx = dx; ndy = dy; score = 0; running = true
            hint.text = "Use the arrows to guide the snake"; redraw()
            handler.removeCallbacks(tick!!); handler.postDelayed(tick!!, 400)
        }

        /**
         * A turn is checked against the direction last applied (dx, dy), not the pending one.
         * Moving right (1, 0), a press of left (-1, 0) is ignored. Pressing up and then left
         * within one tick also rejects the left, so the snake cannot reverse into itself.
         */
        fun turn(x: Int, y: Int) { if (!(x == -dx && y == -dy)) { ndx = x; ndy = y } }
        /**
         * The second setOnClickListener replaces the one set inside button(), so each tap gives
         * haptic feedback and turns the snake exactly once.
         */
        fun arrowButton(label: String, x: Int, y: Int) = button(context, label, c) { turn(x, y) }.apply {
            textSize = 25f
            setOnClickListener { performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); turn(x, y) }
        }
        val arrows = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(0, dp(context, 20), 0, dp(context, 4))
            addView(arrowButton("▲", 0, -1), LinearLayout.LayoutParams(dp(context, 84), dp(context, 68)))
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER
                addView(arrowButton("◀", -1, 0), LinearLayout.LayoutParams(dp(context, 84), dp(context, 68)).apply { setMargins(0, dp(context, 8), dp(context, 26), dp(context, 8)) })
                addView(arrowButton("▶", 1, 0), LinearLayout.LayoutParams(dp(context, 84), dp(context, 68)).apply { setMargins(dp(context, 26), dp(context, 8), 0, dp(context, 8)) })
            })
            addView(arrowButton("▼", 0, 1), LinearLayout.LayoutParams(dp(context, 84), dp(context, 68)))
        }
        root.addView(arrows)

        /**
         * One step: apply the pending direction, then move the head one cell.
         */
        tick = Runnable {
            if (!running) return@Runnable
            dx = ndx; dy = ndy
            val head = Cell(body.first().x + dx, body.first().y + dy)
            when {
                // The collision test runs before the tail is removed, so moving into the cell the
                // tail is about to leave still ends the game.
                head.x !in 0 until size || head.y !in 0 until size || body.any { it.x == head.x && it.y == head.y } -> {
                    running = false; hint.text = "A playful end! Score: $score"
                }
                else -> {
                    body.add(0, head)
                    // Eating keeps the tail, so the snake grows by one. Otherwise the last segment
                    // is dropped and the length stays the same.
                    if (head == food) { score++; food = newFood() } else body.removeAt(body.lastIndex)
                    redraw()
                    // The delay shrinks 12 ms per point and has a floor of 170 ms. At score 10 it
                    // is 280 ms, and from score 20 on (400 − 240 = 160) it stays at 170 ms.
                    handler.postDelayed(tick!!, (400 - score * 12L).coerceAtLeast(170L))
                }
            }
        }
        val dialog = AlertDialog.Builder(context).setTitle("Snake with $name").setView(root)
            .setNegativeButton("Close", null).setPositiveButton("New game", null).create()
        /**
         * A listener set on the positive button after show replaces the default click handling, so
         * New game restarts play without closing the dialog. The first tick runs 550 ms after the
         * dialog appears.
         */
        dialog.setOnShowListener {
            style(dialog, c)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { newGame() }
            redraw(); handler.postDelayed(tick!!, 550)
        }
        /**
         * Dismissing stops the loop: clearing running ends a tick already in flight, and
         * removeCallbacks drops the queued one.
         */
        dialog.setOnDismissListener { running = false; handler.removeCallbacks(tick!!) }
        dialog.show()
    }

    /**
     * Board values are 0 for empty, 1 for player 1 (or you), and 2 for player 2 (or the
     * assistant). Row 0 is the top row.
     */
    private fun connectFour(context: Context, name: String, dark: Boolean, twoPlayers: Boolean = false) {
        val c = palette(dark)
        val cols = 7; val rows = 6
        val board = Array(rows) { IntArray(cols) }
        val root = panel(context, c)
        val status = text(context, "You're teal. Pick a column 😊", 17f, c.foreground, bold = true)
        root.addView(status)
        val cells = Array(rows) { Array(cols) { null as TextView? } }
        var turn = 1

        // Every occupied cell is tested as the start of a line of four going right, down,
        // down-right and down-left, which covers every possible line. The result is 3 when the
        // board is full with no line, and null while play can continue.
        fun winner(): Int? {
            for (row in 0 until rows) for (col in 0 until cols) {
                val p = board[row][col]; if (p == 0) continue
                for ((dr, dc) in listOf(0 to 1, 1 to 0, 1 to 1, 1 to -1)) {
                    if ((1..3).all { step -> row + dr * step in 0 until rows && col + dc * step in 0 until cols && board[row + dr * step][col + dc * step] == p }) return p
                }
            }
            return if (board.all { it.all { cell -> cell != 0 } }) 3 else null
        }
        // Fills the lowest empty row of the column, scanning up from the bottom. It returns false
        // when the column is full, and the caller then does nothing.
        fun drop(col: Int, p: Int): Boolean {
            for (row in rows - 1 downTo 0) if (board[row][col] == 0) { board[row][col] = p; return true }
            return false
        }
        fun redraw() {
            for (row in 0 until rows) for (col in 0 until cols) cells[row][col]?.setBackgroundColor(
                when (board[row][col]) {
                    1 -> c.primary
                    2 -> Color.rgb(164, 115, 235)
                    else -> c.alt
                },
            )
            status.text = if (twoPlayers) when (winner()) {
                1 -> "Player 1 wins!"
                2 -> "Player 2 wins!"
                3 -> "Draw"
                else -> "Player $turn — choose a column"
            } else when (winner()) {
                1 -> "You won! Great move 🎉"
                2 -> "$name wins this round 😊"
                3 -> "A draw — that was close!"
                else -> "Your turn — choose a column"
            }
        }
        val picker = LinearLayout(context).apply { gravity = Gravity.CENTER; setPadding(0, 12, 0, 8) }
        for (col in 0 until cols) {
            picker.addView(button(context, "${col + 1}", c) {
                // In single-player you always drop as 1. A full column or a finished game leaves
                // the board and the turn unchanged.
                val current = if (twoPlayers) turn else 1
                if (winner() == null && drop(col, current)) {
                    if (twoPlayers) turn = if (turn == 1) 2 else 1
                    // The assistant answers only if your move did not end the game. It drops into
                    // a random column whose top cell is empty, meaning one that is not full.
                    if (!twoPlayers && winner() == null) {
                        val free = (0 until cols).filter { board[0][it] == 0 }
                        if (free.isNotEmpty()) drop(free.random(), 2)
                    }
                    redraw()
                }
            }, LinearLayout.LayoutParams(0, dp(context, 42), 1f))
        }
        root.addView(picker)
        for (row in 0 until rows) {
            val line = LinearLayout(context)
            for (col in 0 until cols) {
                TextView(context).also { cell ->
                    cell.background = oval(c.alt)
                    cell.contentDescription = "Column ${col + 1}, row ${row + 1}"
                    cells[row][col] = cell
                }.let { line.addView(it, LinearLayout.LayoutParams(0, dp(context, 34), 1f).apply { setMargins(dp(context, 2), dp(context, 2), dp(context, 2), dp(context, 2)) }) }
            }
            root.addView(line)
        }
        val dialog = AlertDialog.Builder(context).setTitle("Connect Four with $name").setView(root)
            .setNegativeButton("Close", null).setPositiveButton("New game", null).create()
        dialog.setOnShowListener {
            style(dialog, c)
            // Clears the board and gives the move back to player 1, keeping the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { board.forEach { it.fill(0) }; turn = 1; redraw() }
        }
        // redraw runs after show so the status text and discs reflect the empty board. The cells
        // already exist by then.
        dialog.show(); redraw()
    }

    private fun rps(context: Context, name: String, dark: Boolean) {
        val c = palette(dark)
        val root = panel(context, c)
        val result = text(context, "Choose your move", 18f, c.foreground, bold = true).apply {
            gravity = Gravity.CENTER; setPadding(0, 10, 0, 18)
        }
        root.addView(result)
        val choices = listOf("Rock ✊", "Paper ✋", "Scissors ✌")
        val row = LinearLayout(context)
        choices.forEachIndexed { index, label ->
            row.addView(button(context, label, c) {
                // The indices are 0 = rock, 1 = paper, 2 = scissors. A difference of 1 mod 3 means
                // your move beats the assistant's: paper (1) against rock (0) gives 1, a win,
                // while rock (0) against paper (1) gives 2, a loss.
                val aiChoice = Random.nextInt(3)
                val outcome = when {
                    index == aiChoice -> "It's a draw 🤝"
                    (index - aiChoice + 3) % 3 == 1 -> "You win! 🎉"
                    else -> "$name wins this one 😊"
                }
                result.text = "You: ${choices[index]}\n$name: ${choices[aiChoice]}\n$outcome"
            }, LinearLayout.LayoutParams(0, dp(context, 58), 1f).apply { setMargins(dp(context, 3), 0, dp(context, 3), 0) })
        }
        root.addView(row); themed(context, "Rock–Paper–Scissors", root, c).show()
    }

    /**
     * Only primary stays the same in both themes. The other four colors switch between the dark
     * and light values.
     */
    private fun palette(dark: Boolean) = Colors(
        if (dark) Color.rgb(24, 28, 36) else Color.WHITE,
        if (dark) Color.rgb(32, 38, 52) else Color.rgb(237, 241, 246),
        if (dark) Color.WHITE else Color.rgb(27, 35, 43),
        if (dark) Color.rgb(164, 172, 187) else Color.rgb(104, 116, 129),
        Color.rgb(52, 126, 130),
    )
    private fun panel(context: Context, c: Colors) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(context, 24), dp(context, 10), dp(context, 24), dp(context, 16)); setBackgroundColor(c.surface)
    }
    private fun text(context: Context, value: String, size: Float, color: Int, bold: Boolean = false) = TextView(context).apply {
        text = value; textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * The label keeps its case because isAllCaps is false, and each tap calls click().
     */
    private fun button(context: Context, label: String, c: Colors, click: () -> Unit) = Button(context).apply {
        text = label; isAllCaps = false; setTextColor(c.foreground); background = rounded(c.alt, context, 14)
        setOnClickListener { click() }
    }
    /**
     * A dialog with only a Close button, styled when it is shown.
     */
    private fun themed(context: Context, title: String, panel: LinearLayout, c: Colors) =
        AlertDialog.Builder(context).setTitle(title).setView(panel).setNegativeButton("Close", null).create().also {
            it.setOnShowListener { _ -> style(it, c) }
        }
    /**
     * A list dialog that reports the tapped index. A setItems list closes itself when an item is
     * tapped.
     */
    private fun dialog(context: Context, title: String, dark: Boolean, items: Array<String>, click: (Int) -> Unit) =
        AlertDialog.Builder(context).setTitle(title).setItems(items) { _, w -> click(w) }.create().also { it.setOnShowListener { _ -> style(it, palette(dark)) } }
    /**
     * getButton can return null, for example in list dialogs that have no buttons, which is why
     * both calls use the safe-call operator.
     */
    private fun style(dialog: AlertDialog, c: Colors) {
        dialog.window?.setBackgroundDrawable(rounded(c.surface, dialog.context, 22))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(c.primary)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(c.primary)
    }
    private fun rounded(color: Int, context: Context, radius: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(context, radius).toFloat()
    }
    private fun oval(color: Int) = GradientDrawable().apply { setColor(color); shape = GradientDrawable.OVAL }
    /**
     * Converts dp to pixels and truncates the result: 15 dp at a density of 2.75 is 41.25, which
     * becomes 41 px.
     */
    private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()
}
