/*
 * A side-scrolling flap game. Flap sets an upward speed, and update adds gravity to it. A pipe is
 * spawned every 1.8 s with a random gap centre between 105 and 245, and pipes scroll left at 90
 * per second. The score rises when a pipe crosses x 62. The flight ends when the bird leaves the
 * 0–340 band or touches a pipe outside its 104-high gap.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.random.Random

class Flyer : Game(
    "Sky Flyer",
    "Tap Flap to gain height. Pass between the pipes.",
) {
    override val controls = listOf(Control(Key.ACTION, "Flap"))
    private var y = 160f
    private var vy = 0f
    private var spawn = 1f
    private val pipes = mutableListOf<Pair<Float, Float>>()

    override fun press(key: Key) {
        if (key == Key.ACTION) vy = -155f
    }

    override fun update(dt: Float) {
        vy += 410 * dt
        y += vy * dt
        spawn -= dt
        if (spawn <= 0) { spawn = 1.8f; pipes += 310f to Random.nextFloat() * 140 + 105 }
        for (i in pipes.indices) {
            val (x, gap) = pipes[i]
            val next = x - 90 * dt
            if (x >= 62f && next < 62f) score++
            pipes[i] = next to gap
        }
        pipes.removeAll { it.first < -40f }
        // The bird is treated as a 22-wide, 18-high box at x 60, so a pipe collides only while its
        // 32-wide span overlaps x 60–82.
        if (y < 0 || y > 340 || pipes.any { it.first < 82f && it.first + 32 > 60f && (y < it.second - 52 || y + 18 > it.second + 52) }) finish("Flight ended")
    }

    override fun draw(p: Screen) {
        for ((x, gap) in pipes) {
            p.rect(x, 0f, 32f, gap - 52)
            p.rect(x, gap + 52, 32f, 360 - gap - 52)
        }
        p.sprite("bird", 60f, y, 22f, p.accent)
    }
}
