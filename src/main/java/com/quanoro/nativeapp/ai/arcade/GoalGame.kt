/*
 * A ten-shot kicking game. Aim moves between 40 and 260, but only while no ball is in flight. Kick
 * launches a ball whose sideways speed comes from the aim's offset from 150. Update bounces the
 * keeper between 52 and 248. Once the ball passes y 65, it scores if it is more than 22 from the
 * keeper, and the tenth shot ends the game.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class GoalGame : Game("Goal Kick", "Aim left or right, then kick past the moving keeper. Ten shots.") {
    override val controls = listOf(Control(Key.LEFT, "Aim ◀", true), Control(Key.RIGHT, "Aim ▶", true), Control(Key.ACTION, "Kick"))
    private var aim = 150f; private var keeper = 150f; private var direction = 1f; private var ball: Body? = null; private var shots = 0

    override val hud get() = "GOALS $score  SHOTS $shots / 10"

    override fun press(key: Key) {
        if (ball != null) return
        when (key) {
            Key.LEFT -> aim = max(40f, aim - 10)
            Key.RIGHT -> aim = min(260f, aim + 10)
            Key.ACTION -> {
                // Aim 260 gives a sideways speed of (260 − 150) / 1.1 = 100.
                ball = Body(147f, 308f, 7f, 7f, (aim - 150) / 1.1f, -240f)
                shots++
            }

            else -> Unit
        }
    }

    override fun update(dt: Float) {
        // The keeper speeds up with each shot: after ten shots it moves 90 + 30 = 120 per second.
        keeper += direction * (90 + shots * 3) * dt
        if (keeper < 52 || keeper > 248) {
            keeper = keeper.coerceIn(52f, 248f)
            direction = -direction
        }
        ball?.let {
            it.step(dt)
            if (it.y < 65) {
                if (abs(it.x - keeper) > 22) score++
                ball = null
                if (shots == 10) finish("$score goals from 10 shots")
            }
        }
    }

    override fun draw(p: Screen) {
        p.rect(28f, 25f, 244f, 3f)
        p.rect(28f, 25f, 3f, 60f)
        p.rect(269f, 25f, 3f, 60f)
        (40..260 step 15).forEach { p.rect(it.toFloat(), 28f, 1f, 50f, p.dim) }
        p.sprite("person", keeper - 12, 46f, 28f)
        p.circle(aim, 95f, 4f, p.accent)
        p.circle(ball?.x ?: 150f, ball?.y ?: 312f, 6f, p.accent)
    }
}
