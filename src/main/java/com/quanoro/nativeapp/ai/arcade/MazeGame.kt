/*
 * Runs one of two games on a 15-column by 17-row grid: reach the bottom-right cell before a
 * 90-second clock runs out, or, when ghost is true, eat every dot while three ghosts chase the
 * player. The init block builds the maze once. After that, press moves the player one open cell
 * per key and checks the goal, update runs the clock or steps the ghosts, and draw renders
 * everything from the same walls grid.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.random.Random

class MazeGame(private val ghost: Boolean) : Game(
    if (ghost) "Ghost Maze" else "Maze Escape",
    if (ghost) "Collect all dots. Power pellets let you catch ghosts briefly." else "Reach the exit before the timer expires."
) {
    /**
     * Indexed walls[row][col], every cell starts solid and carving only opens cells inside columns
     * 1..13 and rows 1..15, so the outer border always stays wall.
     */
    val walls = Array(17) { BooleanArray(15) { true } }
    private var x = 1
    private var y = 1
    private var time = 90f
    private var moveTimer = 0f
    private var power = 0f
    private val dots = mutableSetOf<Pair<Int, Int>>()
    private val pellets = mutableSetOf(1 to 15, 13 to 1, 13 to 15)
    private val ghosts = mutableListOf(13 to 15, 13 to 1, 1 to 15)

    init {
        // Recursive backtracker: carves passages two cells at a time in random order.
        fun carve(cx: Int, cy: Int) {
            walls[cy][cx] = false
            val dirs = listOf(2 to 0, -2 to 0, 0 to 2, 0 to -2).shuffled()
            for ((dx, dy) in dirs) {
                val nx = cx + dx
                val ny = cy + dy
                // Only odd cells are targets, and a target that is still solid has not been
                // visited, so each cell is entered once and the result is a maze with no loops.
                if (nx in 1..13 && ny in 1..15 && walls[ny][nx]) {
                    walls[cy + dy / 2][cx + dx / 2] = false
                    carve(nx, ny)
                }
            }
        }
        carve(1, 1)

        if (ghost) {
            // Randomly open some walls to add loops to the maze.
            for (row in 2..14) for (col in 2..12) {
                // A wall opens only when both its vertical or both its horizontal neighbours are
                // open, so it joins two passages in a straight line instead of leaving a stub;
                // roughly one in five of these walls opens.
                if (walls[row][col] && Random.nextInt(5) == 0 &&
                    !((walls[row - 1][col] || walls[row + 1][col]) && (walls[row][col - 1] || walls[row][col + 1]))
                ) walls[row][col] = false
            }
            for (row in 1..15) for (col in 1..13) if (!walls[row][col]) dots += col to row
            dots.remove(x to y)
        }
    }

    override val hud: String get() = if (ghost) "SCORE $score  DOTS ${dots.size}" else "TIME ${ceil(time).toInt()}"
    override val controls =
        listOf(
            Control(Key.UP, "▲", true),
            Control(Key.LEFT, "◀", true),
            Control(Key.RIGHT, "▶", true),
            Control(Key.DOWN, "▼", true)
        )

    override fun press(key: Key) {
        val (dx, dy) = when (key) {
            Key.UP -> 0 to -1
            Key.DOWN -> 0 to 1
            Key.LEFT -> -1 to 0
            Key.RIGHT -> 1 to 0
            else -> 0 to 0
        }
        if (x + dx in 0..14 && y + dy in 0..16 && !walls[y + dy][x + dx]) {
            x += dx
            y += dy
        }
        if (ghost) {
            if (dots.remove(x to y)) score += 10
            if (pellets.remove(x to y)) power = 6f
            if (dots.isEmpty()) finish("Every dot collected!")
            collision()
        } else if (x == 13 && y == 15) {
            // Time left is rounded up, so 42.3 s remaining scores 43 × 10 = 430.
            score = ceil(time).toInt() * 10
            finish("You escaped!")
        }
    }

    private fun collision() {
        ghosts.indices.forEach {
            if (ghosts[it] == x to y) {
                if (power > 0) {
                    score += 200
                    ghosts[it] = 13 to 15
                } else finish("Caught by a ghost")
            }
        }
    }

    override fun update(dt: Float) {
        if (!ghost) {
            time -= dt; if (time <= 0f) finish("Time ran out")
        } else {
            power -= dt
            moveTimer += dt
            // Ghosts step together once the accumulated time reaches 0.38 s, and any time over
            // that is dropped rather than carried into the next step.
            if (moveTimer < 0.38f) return
            moveTimer = 0f
            ghosts.indices.forEach { index ->
                val g = ghosts[index]
                val options = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1).map { g.first + it.first to g.second + it.second }
                    .filter { it.first in 1..13 && it.second in 1..15 && !walls[it.second][it.first] }
                if (options.isNotEmpty()) {
                    // One time in four a ghost picks any open neighbour. Otherwise it takes the
                    // neighbour nearest the player by Manhattan distance, or while powered the
                    // farthest, because the sign flips. With the player at (5,5) and a ghost at
                    // (7,5) choosing between (6,5) and (8,5), chasing picks (6,5) at distance 1
                    // and fleeing picks (8,5) at distance 3.
                    ghosts[index] = if (Random.nextInt(4) == 0) options.random() else options.minBy { (abs(it.first - x) + abs(it.second - y)) * if (power > 0) -1 else 1 }
                }
            }
            collision()
        }
    }

    override fun draw(p: Screen) {
        // Each cell is 20 px and the maze is shifted down 10 px, so cell (col,row) is centred at
        // (col*20+10, row*20+20), which the circles below use.
        for (row in 0..16) for (col in 0..14) if (walls[row][col]) p.rect(col * 20f, row * 20f + 10f, 19f, 19f, p.dim)
        dots.forEach { p.circle(it.first * 20f + 10f, it.second * 20f + 20f, if (it in pellets) 5f else 2f) }
        if (!ghost) {
            p.rect(261f, 311f, 18f, 18f, p.accent); p.text("EXIT", 270f, 305f, 9f)
        } else ghosts.forEach { p.sprite("ghost", 2f + it.first * 20f, it.second * 20f + 12f, 17f, if (power > 0f) p.accent else p.danger) }
        p.circle(x * 20f + 10f, y * 20f + 20f, 7f, p.accent)
    }
}
