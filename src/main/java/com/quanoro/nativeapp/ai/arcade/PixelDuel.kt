/*
 * Runs a two-player shooting duel in which each key press moves a fighter sideways or fires a
 * bullet toward the other fighter. Bullets are kept with a flag that records who fired them.
 * `update` counts down the per-player fire cooldowns, moves the bullets, removes those that hit or
 * leave the field, and ends the match when someone's health reaches zero. Health, cooldowns and
 * bullets are shared between `press`, `update` and `draw`.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.math.max
import kotlin.math.min

class PixelDuel : Game("Pixel Duel", "Two-player local duel. Move, jump, aim, and hit your opponent three times.") {
    private val playerOne = Body(50f, 300f, 18f, 27f)
    private val playerTwo = Body(232f, 300f, 18f, 27f)
    /**
     * The Boolean is true when player one fired the bullet; it picks the target and the draw
     * colour.
     */
    private val bullets = mutableListOf<Pair<Body, Boolean>>()
    private var playerOneHealth = 3
    private var playerTwoHealth = 3
    /**
     * Cooldowns count down in `update` and may go below zero. Firing is allowed at zero or less,
     * and each shot resets the cooldown to 0.32 seconds.
     */
    private var playerOneCooldown = 0f
    private var playerTwoCooldown = 0f

    override val hud: String
        get() = "P1 ♥ $playerOneHealth     P2 ♥ $playerTwoHealth"

    override val controls = listOf(
        Control(Key.P1_LEFT, "P1 ◀", true), Control(Key.P1_RIGHT, "P1 ▶", true), Control(Key.P1_ACTION, "P1 FIRE", true),
        Control(Key.P2_LEFT, "P2 ◀", true), Control(Key.P2_RIGHT, "P2 ▶", true), Control(Key.P2_ACTION, "P2 FIRE", true)
    )

    override fun press(key: Key) {
        when (key) {
            Key.P1_LEFT -> playerOne.x = max(0f, playerOne.x - 11f)
            // 280 keeps the 18-wide fighter inside the 300-wide field.
            Key.P1_RIGHT -> playerOne.x = min(280f, playerOne.x + 11f)
            Key.P2_LEFT -> playerTwo.x = max(0f, playerTwo.x - 11f)
            Key.P2_RIGHT -> playerTwo.x = min(280f, playerTwo.x + 11f)
            Key.P1_ACTION -> if (playerOneCooldown <= 0f) {
                // Player one's bullets start at the fighter's right edge and travel right at 190;
                // player two's start one bullet-width left of the fighter and travel left.
                bullets += Body(playerOne.x + 18f, playerOne.y + 9f, 6f, 4f, 190f, 0f) to true
                playerOneCooldown = 0.32f
            }
            Key.P2_ACTION -> if (playerTwoCooldown <= 0f) {
                bullets += Body(playerTwo.x - 6f, playerTwo.y + 9f, 6f, 4f, -190f, 0f) to false
                playerTwoCooldown = 0.32f
            }
            else -> {}
        }
    }

    override fun update(dt: Float) {
        playerOneCooldown -= dt
        playerTwoCooldown -= dt
        // Bullets move before the hit test, so a hit is judged on their new positions.
        bullets.forEach { it.first.step(dt) }
        // Iterating over a copy lets hits remove bullets from `bullets` without disturbing the
        // loop.
        bullets.toList().forEach { (bullet, firedByOne) ->
            val target = if (firedByOne) playerTwo else playerOne
            if (bullet.overlaps(target)) {
                if (firedByOne) playerTwoHealth -= 1 else playerOneHealth -= 1
                bullets.remove(bullet to firedByOne)
            }
        }
        // Bullets that miss are dropped once x leaves the range −10 to 310.
        bullets.removeAll { it.first.x !in -10f..310f }
        // If both fighters reach zero in the same frame, `playerOneHealth > 0` is false, so player
        // two is declared the winner.
        if (playerOneHealth <= 0 || playerTwoHealth <= 0) finish(if (playerOneHealth > 0) "Player 1 wins!" else "Player 2 wins!")
    }

    override fun draw(screen: Screen) {
        // Draws a ground strip at y 330.
        screen.rect(0f, 330f, 300f, 4f, screen.dim)
        screen.sprite("person", playerOne.x, playerOne.y, 28f, screen.accent)
        screen.sprite("person", playerTwo.x, playerTwo.y, 28f)
        bullets.forEach { (bullet, firedByOne) -> screen.rect(bullet.x, bullet.y, bullet.w, bullet.h, if (firedByOne) screen.accent else screen.danger) }
    }
}
