/*
 * Runs one of two shooter modes chosen by the formation flag: a marching alien block with
 * destructible shields, or ships that bounce sideways and wrap from bottom to top. press moves the
 * player or fires, and update advances timers, enemies and shots, then resolves hits, damage and
 * losing conditions. Enemies, player bullets, enemy shots and shield cells are separate mutable
 * lists that update changes each frame, and a new wave spawns whenever the enemy list empties.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class SpaceGame(private val formation: Boolean) :
    Game(if (formation) "Alien Defense" else "Space Shooter", if (formation) "Break the marching formation. Shields block both sides' shots." else "Dodge diving ships and fire. Clear waves to advance.") {
    private val player = Body(138f, 326f, 23f, 23f, 0f, 0f)
    private val enemies = mutableListOf<Body>(); private val bullets = mutableListOf<Body>(); private val hostile = mutableListOf<Body>(); private val shields = mutableListOf<Body>()
    private var wave = 0; private var cooldown = 0f; private var attack = 1f; private var invincible = 0f; private var lives = 3; private var direction = 1f
    override val controls = listOf(Control(Key.LEFT, "◀", repeat = true), Control(Key.RIGHT, "▶", repeat = true), Control(Key.ACTION, "Fire", repeat = true))
    override val hud: String get() = "SCORE $score  WAVE $wave  LIVES $lives"
    /**
     * Shields exist only in formation mode: three bunkers at x 36, 122 and 208, each a 7-by-4 grid
     * of 5-unit cells that are destroyed one at a time.
     */
    init { newWave(); if (formation) for (s in 0..2) for (y in 0..3) for (x in 0..6) shields += Body(36f + s*86 + x*5, 270f + y*5, 5f, 5f, 0f, 0f) }
    private fun newWave() {
        wave++; val rows = if (formation) 4 else 3
        // Waves are 7 columns by 3 or 4 rows; formation enemies get zero velocity because update
        // moves them as a block, while other ships alternate direction by column.
        repeat(rows) { r -> repeat(7) { c -> enemies += Body(22f + c*36, 25f + r*27, 20f, 19f, if (formation) 0f else if (c % 2 == 0) 22f else -22f, if (formation) 0f else 14f + wave*3) } }
    }
    override fun press(key: Key) {
        when (key) {
            Key.LEFT -> player.x = max(0f, player.x - 11)
            Key.RIGHT -> player.x = min(277f, player.x + 11)
            Key.ACTION -> if (cooldown <= 0f) { bullets += Body(player.x + 10, player.y, 3f, 10f, 0f, -280f); cooldown = 0.2f }
            else -> {} }
    }
    override fun update(dt: Float) {
        cooldown -= dt; attack -= dt; invincible -= dt
        if (formation) {
            // The formation marches faster as it thins out
            val speed = 18f + wave*4 + (28 - enemies.size)*1.4f
            enemies.forEach { it.x += direction * speed * dt }
            // Clamping after the drop keeps the block from re-triggering the flip on the next
            // frame.
            if (enemies.any { it.x < 4 || it.x > 276 }) { direction = -direction; enemies.forEach { it.y += 12; it.x = it.x.coerceIn(4f, 276f) } }
        } else enemies.forEach { it.step(dt); if (it.x < 0 || it.x > 280) it.vx = -it.vx; if (it.y > 360) { it.y = -20f; it.x = Random.nextFloat()*275 } }
        // The interval falls 0.08 s per wave from 1.1 s (wave 1 fires every 1.02 s) and is floored
        // at 0.18 s.
        if (attack <= 0f && enemies.isNotEmpty()) { attack = max(0.18f, 1.1f - wave*0.08f); enemies.random().let { hostile += Body(it.x + 9, it.y + 19, 4f, 9f, 0f, 105f + wave*12) } }
        bullets.forEach { it.step(dt) }; hostile.forEach { it.step(dt) }
        // Iterates a copy so removing hits inside the loop does not break iteration.
        bullets.toList().forEach { b -> enemies.firstOrNull { it.overlaps(b) }?.let { enemies -= it; bullets -= b; score += 10 } }
        (bullets + hostile).forEach { shot -> shields.firstOrNull { it.overlaps(shot) }?.let { shields -= it; bullets -= shot; hostile -= shot } }
        // Clearing enemy shots and granting 1.5 s of invincibility stops one volley from costing
        // several lives.
        if (invincible <= 0f && (hostile.any { it.overlaps(player) } || enemies.any { it.overlaps(player) })) { lives--; hostile.clear(); invincible = 1.5f; if (lives == 0) finish("Out of lives") }
        if (formation && enemies.any { it.y + it.h >= player.y }) finish("The aliens reached the ground")
        bullets.removeAll { it.y < -15 }; hostile.removeAll { it.y > 365 }
        if (enemies.isEmpty()) newWave()
    }
    // The player blinks while invincible
    override fun draw(p: Screen) { enemies.forEach { p.sprite(if (formation) "alien" else "ship", it.x, it.y, 22f) }; shields.forEach { p.rect(it.x, it.y, it.w, it.h, p.dim) }; bullets.forEach { p.rect(it.x, it.y, it.w, it.h, p.accent) }; hostile.forEach { p.rect(it.x, it.y, it.w, it.h, p.danger) }; if (invincible <= 0f || (invincible*10).toInt()%2 == 0) p.sprite("ship", player.x, player.y, 25f, p.accent) }
}
