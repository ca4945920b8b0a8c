/*
 * Runs a falling-block puzzle on a 20-row by 10-column int grid, where 0 is empty and a locked
 * cell holds its piece index plus one. The active piece is a list of cell offsets placed at x, y.
 * Both press and update move it only through fits, and fall either lowers it one row or locks it,
 * clears full rows, scores, and spawns the queued piece. draw reads the same state to show the
 * board, a ghost marker at the lowest fitting row, and the next piece.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.math.max

class BlockDrop : Game("Block Drop", "Rotate and drop pieces. Fill horizontal rows to clear them.") {
    /**
     * Indexed board[row][column], with row 0 at the top.
     */
    val board = Array(20) { IntArray(10) }
    /**
     * Each shape lists four (column, row) offsets; index 1 is the square, which press never
     * rotates.
     */
    private val shapes = listOf(
        listOf(0 to 1, 1 to 1, 2 to 1, 3 to 1), listOf(1 to 0, 2 to 0, 1 to 1, 2 to 1),
        listOf(1 to 0, 0 to 1, 1 to 1, 2 to 1), listOf(1 to 0, 2 to 0, 0 to 1, 1 to 1),
        listOf(0 to 0, 1 to 0, 1 to 1, 2 to 1), listOf(0 to 0, 0 to 1, 1 to 1, 2 to 1),
        listOf(2 to 0, 0 to 1, 1 to 1, 2 to 1)
    )
    private val bag = mutableListOf<Int>()
    // Draws from a shuffled bag holding every piece once, refilled when empty
    private fun nextPiece(): Int {
        if (bag.isEmpty()) bag.addAll(shapes.indices.shuffled())
        return bag.removeAt(0)
    }
    private var kind = nextPiece()
    private var next = nextPiece()
    private var cells = shapes[kind]
    private var x = 3; private var y = 0; var lines = 0; private var timer = 0f
    override val controls = listOf(
        Control(Key.LEFT, "◀", true), Control(Key.RIGHT, "▶", true), Control(Key.UP, "Rotate"),
        Control(Key.DOWN, "▼", true), Control(Key.ACTION, "Drop")
    )
    override val hud: String get() = "SCORE $score  LINES $lines  LV ${lines / 10 + 1}"
    /**
     * Cells above row 0 count as free, so a new piece may stick out of the top, while the sides
     * and bottom act as walls.
     */
    private fun fits(px: Int, py: Int, shape: List<Pair<Int, Int>> = cells) =
        shape.all { (dx, dy) -> val cx = px + dx; val cy = py + dy; cx in 0..9 && cy < 20 && (cy < 0 || board[cy][cx] == 0) }

    private fun fall(): Boolean {
        if (fits(x, y + 1)) { y++; return true }
        cells.forEach { (dx, dy) -> if (y + dy >= 0) board[y + dy][x + dx] = kind + 1 }
        // Drops every full row and copies the kept rows back bottom-aligned under fresh empty
        // rows; if rows 18 and 19 are full, cleared is 2 and rows 2 to 19 take kept[0] to
        // kept[17].
        val kept = board.filter { row -> row.any { it == 0 } }
        val cleared = 20 - kept.size
        for (i in 0 until 20) board[i] = if (i < cleared) IntArray(10) else kept[i - cleared].copyOf()
        // The level multiplier uses lines before this clear, so four rows at 12 lines score 800
        // times 2.
        score += intArrayOf(0, 100, 300, 500, 800)[cleared] * (lines / 10 + 1); lines += cleared
        kind = next; next = nextPiece(); cells = shapes[kind]; x = 3; y = 0
        if (!fits(3, 0)) finish("Stack reached the top")
        return false
    }

    override fun press(key: Key) {
        if (ended) return
        when (key) {
            Key.LEFT -> if (fits(x - 1, y)) x--
            Key.RIGHT -> if (fits(x + 1, y)) x++
            Key.DOWN -> if (fall()) score += 1
            Key.UP -> if (kind != 1) {
                // Turns the offsets a quarter turn inside a 3-wide box, so (0,1) becomes (1,0).
                val rotated = cells.map { (dx, dy) -> 2 - dy to dx }
                // Tries in place, then shifted 1 and 2 columns each way, keeping the first
                // position that fits.
                for (dx in listOf(0, -1, 1, -2, 2)) if (fits(x + dx, y, rotated)) { x += dx; cells = rotated; break }
            }
            // Awards 2 points per row dropped, then fall locks the piece.
            Key.ACTION -> { while (fits(x, y + 1)) { y++; score += 2 }; fall(); timer = 0f }
            else -> Unit
        }
    }

    override fun update(dt: Float) {
        timer += dt
        // The interval shrinks 0.018 s per line from 0.7 s and stays at 0.08 s from 35 lines on.
        if (timer >= max(.08f, .7f - lines * .018f)) { timer = 0f; fall() }
    }

    override fun draw(p: Screen) {
        p.rect(54f, 8f, 172f, 342f, p.dim)
        for (r in 0 until 20) for (c in 0 until 10) if (board[r][c] != 0) p.rect(55f + c * 17f, 9f + r * 17f, 16f, 16f)
        var ghost = y; while (fits(x, ghost + 1)) ghost++
        cells.forEach { (dx, dy) ->
            p.rect(55f + (x + dx) * 17f, 9f + (ghost + dy) * 17f, 15f, 2f, p.accent)
            p.rect(55f + (x + dx) * 17f, 9f + (y + dy) * 17f, 16f, 16f, p.accent)
        }
        p.text("NEXT", 263f, 30f, 10f)
        shapes[next].forEach { (dx, dy) -> p.rect(238f + dx * 11f, 44f + dy * 11f, 10f, 10f, p.accent) }
    }
}
