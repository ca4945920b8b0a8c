/*
 * Runs a 4×4 sliding-tile merge game on the `tiles` grid, which `init`, `press` and `draw` all
 * share. Each arrow press reads every row or column in slide order, packs the non-zero values
 * toward the edge and merges equal neighbours once, then writes the line back. A new tile appears
 * only if some cell changed. After each move the grid is checked for a 2048 tile or for a full
 * board with no equal neighbours.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.random.Random

class MergeGame : Game("2048 Mini", "Slide all tiles. Equal tiles merge once per move. Reach 2048.") {
    val tiles = Array(4) { IntArray(4) }
    override val controls = listOf(
        Control(Key.UP, "▲"), Control(Key.LEFT, "◀"), Control(Key.RIGHT, "▶"), Control(Key.DOWN, "▼")
    )

    init { spawn(); spawn() }

    private fun spawn() {
        // Cell index `it` maps to row `it / 4` and column `it % 4`, so index 6 is row 1, column 2.
        val open = (0 until 16).filter { tiles[it / 4][it % 4] == 0 }
        if (open.isEmpty()) return
        val index = open.random()
        // One value in ten of `nextInt(10)` is 0, so a new tile is 4 with a chance of 1 in 10 and
        // 2 otherwise.
        tiles[index / 4][index % 4] = if (Random.nextInt(10) == 0) 4 else 2
    }

    override fun press(key: Key) {
        // Moves are ignored once the game has ended, and for any key that is not an arrow.
        if (ended || key !in listOf(Key.UP, Key.DOWN, Key.LEFT, Key.RIGHT)) return
        var changed = false
        for (line in 0..3) {
            // Cells of one line, ordered from the edge the tiles slide towards
            val cells = (0..3).map { k ->
                when (key) {
                    Key.UP -> k to line
                    Key.DOWN -> 3 - k to line
                    Key.LEFT -> line to k
                    else -> line to 3 - k
                }
            }
            // Dropping zeros packs the tiles toward the edge before merging, so [0,2,0,2] becomes
            // [2,2].
            val source = cells.map { tiles[it.first][it.second] }.filter { it > 0 }
            val result = mutableListOf<Int>()
            var index = 0
            while (index < source.size) {
                // Skipping two after a merge keeps a merged tile from merging again in the same
                // move: [2,2,2] gives [4,2], and [2,2,4] gives [4,4], not 8.
                if (index + 1 < source.size && source[index] == source[index + 1]) {
                    result += source[index] * 2
                    score += source[index] * 2
                    index += 2
                } else {
                    result += source[index]
                    index += 1
                }
            }
            // Pads with zeros so the result fills all four cells on the far side of the line.
            while (result.size < 4) result += 0
            cells.forEachIndexed { index, (row, col) ->
                if (tiles[row][col] != result[index]) changed = true
                tiles[row][col] = result[index]
            }
        }
        if (changed) spawn()
        val won = tiles.any { row -> row.any { it >= 2048 } }
        val full = tiles.all { row -> row.all { it > 0 } }
        // Stuck means the board is full and no cell equals its right or lower neighbour. The `c ==
        // 3` and `r == 3` checks short-circuit before the index would leave the grid.
        val stuck = full && tiles.indices.all { r ->
            tiles[r].indices.all { c ->
                (c == 3 || tiles[r][c] != tiles[r][c + 1]) &&
                    (r == 3 || tiles[r][c] != tiles[r + 1][c])
            }
        }
        if (won || stuck) finish(if (won) "2048 reached!" else "No moves remain")
    }

    override fun update(dt: Float) {}

    override fun draw(screen: Screen) {
        for (row in 0..3) for (col in 0..3) {
            val value = tiles[row][col]
            // Tiles sit on a 73-unit pitch with 68-unit squares, leaving a 5-unit gap between
            // them.
            screen.rect(8 + col * 73f, 35 + row * 73f, 68f, 68f, if (value == 0) screen.dim else screen.accent)
            // Values of 1000 or more use a smaller font so four digits fit inside the tile.
            if (value > 0) screen.text(value.toString(), 42 + col * 73f, 77 + row * 73f, if (value < 1000) 23f else 18f)
        }
    }
}
