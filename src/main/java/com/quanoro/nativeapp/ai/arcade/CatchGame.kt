/*
 * Runs a catching game where fruit boxes spawn at random x along the top and fall, and the player
 * shifts a basket 13 units per press. Each fruit is removed either when it overlaps the basket,
 * for a point, or once it passes y 350, as a miss.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class CatchGame : Game("Catch Game", "Catch falling fruit with the basket. Three misses end the round.") {
    private val fruit = mutableListOf<Body>()
    private var timer = 0f; private var x = 130f; private var misses = 0
    override val hud get() = "SCORE $score  MISSES $misses / 3"
    override fun press(key: Key) {
        if (key == Key.LEFT) x = max(0f, x - 13); if (key == Key.RIGHT) x = min(250f, x + 13)
    }
    override fun update(dt: Float) {
        timer -= dt
        if (timer <= 0) {
            // At 20 points the spawn gap is 0.8 s and fall speed is 140; from 50 points the gap
            // stays at 0.35 s.
            timer = max(.35f, 1.1f - score * .015f)
            fruit += Body(Random.nextFloat() * 278, 0f, 17f, 17f, vy = 80f + score * 3)
        }
        fruit.forEach { it.step(dt) }
        val basket = Body(x, 320f, 50f, 14f)
        // Removing a fruit as it is scored or missed means each one counts only once.
        fruit.removeAll {
            when {
                it.overlaps(basket) -> { score++; true }
                it.y > 350 -> { misses++; true }
                else -> false
            }
        }
        if (misses >= 3) finish("Three fruits missed")
    }
    override fun draw(p: Screen) {
        fruit.forEach { p.sprite("fruit", it.x, it.y, 18f) }
        p.rect(x, 320f, 50f, 5f, p.accent); p.rect(x + 4, 325f, 42f, 15f, p.accent)
    }
}
