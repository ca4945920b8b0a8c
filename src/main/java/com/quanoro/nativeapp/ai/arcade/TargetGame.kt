/*
 * Runs a 60-second shooter in which the keys move a crosshair in 12-unit steps. Firing within 24
 * units of the target centre scores 10 and zeroes its life, so the next update respawns it. A miss
 * costs 2 points, never going below zero.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class TargetGame : Game("Target Shooter", "Aim the crosshair and fire before each target disappears. 60 seconds.") {
    override val controls = listOf(Control(Key.UP, "▲", true), Control(Key.LEFT, "◀", true), Control(Key.RIGHT, "▶", true), Control(Key.DOWN, "▼", true), Control(Key.ACTION, "Fire"))
    private var x = 150f; private var y = 180f; private var tx = 100f; private var ty = 100f
    /**
     * A life of zero makes the first update place a target.
     */
    private var life = 0f; private var time = 60f
    override val hud get() = "SCORE $score  TIME ${ceil(time).toInt()}"
    override fun press(key: Key) { when(key) { Key.LEFT -> x = max(0f, x - 12f); Key.RIGHT -> x = min(300f, x + 12f); Key.UP -> y = max(0f, y - 12f); Key.DOWN -> y = min(360f, y + 12f); Key.ACTION -> if (hypot(x - tx, y - ty) < 24f) { score += 10; life = 0f } else score = max(0, score - 2); else -> Unit } }
    // Targets live shorter as the score rises, down to a minimum
    override fun update(dt: Float) { time -= dt; life -= dt; if (time <= 0f) finish("Time! Final score: $score"); if (life <= 0f) { life = max(.9f, 3f - score * .015f); tx = Random.nextFloat() * 240f + 30f; ty = 30f + Random.nextFloat() * 280f } }
    override fun draw(p: Screen) { p.circle(tx, ty, 23f); p.circle(tx, ty, 16f, p.dim); p.circle(tx, ty, 7f, p.danger); p.rect(x - 15f, y, 30f, 2f, p.accent); p.rect(x, y - 15f, 2f, 30f, p.accent) }
}
