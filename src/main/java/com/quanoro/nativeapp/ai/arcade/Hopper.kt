/*
 * A crossing game on a 10-column, 12-row grid. Each press moves the player one cell, and reaching
 * row 0 scores 100 and resets the position and the 45 s timer. The fifth home ends the game. Both
 * press and update call check, which ends the game when the player's box overlaps any car.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class Hopper : Game("Road Hopper", "Hop across moving traffic. Reach five homes without being hit.") {
    override val controls = listOf(Control(Key.UP, "▲"), Control(Key.LEFT, "◀"), Control(Key.RIGHT, "▶"), Control(Key.DOWN, "▼"))
    private var x = 5
    private var row = 11
    private var homes = 0
    private var time = 45f
    private val cars = mutableListOf<Body>()

    init {
        // Each road row gets two cars 170 apart. Even rows drive right and odd rows drive left, so
        // row 4 moves at 65 and row 3 at −62.
        listOf(2, 3, 4, 6, 7, 8, 9).forEach { r ->
            repeat(2) { i ->
                cars += Body(i * 170f + r * 17 % 140, r * 29f + 5, 43f, 20f, if (r % 2 == 0) 45f + r * 5 else -50f - r * 4)
            }
        }
    }

    override val hud get() = "HOMES $homes / 5  TIME ${ceil(time).toInt()}"

    override fun press(key: Key) {
        when (key) {
            Key.LEFT -> x = max(0, x - 1)
            Key.RIGHT -> x = min(9, x + 1)
            Key.UP -> row = max(0, row - 1)
            Key.DOWN -> row = min(11, row + 1)
            else -> Unit
        }
        if (row == 0) {
            homes++
            score += 100
            row = 11
            x = 5
            time = 45f
            if (homes == 5) finish("All five crossings completed!")
        }
        check()
    }

    private fun check() {
        // Column 5, row 11 places the player's box at x 156, y 323.
        val frog = Body(x * 30f + 6, row * 29f + 4, 17f, 20f)
        if (cars.any { it.overlaps(frog) }) finish("Hit by traffic")
    }

    override fun update(dt: Float) {
        time -= dt
        if (time <= 0) finish("Time ran out")
        cars.forEach {
            it.step(dt)
            // A car passing x 320 reappears at −50, and one passing −60 reappears at 310, so
            // traffic loops.
            if (it.x > 320) it.x = -50f
            if (it.x < -60) it.x = 310f
        }
        check()
    }

    override fun draw(p: Screen) {
        listOf(0, 1, 5, 10, 11).forEach { p.rect(0f, it * 29f, 300f, 28f, p.dim) }
        cars.forEach {
            p.rect(it.x, it.y, it.w, it.h)
            p.rect(it.x + 10, it.y + 3, 12f, 14f, p.dim)
        }
        p.sprite("frog", x * 30f + 4, row * 29f + 2, 25f, p.accent)
    }
}
