/*
 * Runs a top-down survival game in which each wave spawns on the screen edges and walks straight
 * at the player, who moves in 10-unit steps and fires shots aimed at the nearest enemy. update
 * advances timers, enemies and shots, removes hit enemies, applies damage with an immunity window,
 * culls stray shots and spawns a larger wave once all enemies are gone.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class Survival : Game("Krew Survival", "Move in four directions and fire toward the nearest enemy. Survive each wave.") {
    private val me = Body(140f, 180f, 18f, 22f, 0f, 0f)
    private val enemies = mutableListOf<Body>(); private val shots = mutableListOf<Body>()
    private var wave = 0; private var cooldown = 0f; private var immunity = 0f; private var health = 3
    override val controls = listOf(Control(Key.UP, "▲", repeat = true), Control(Key.LEFT, "◀", repeat = true), Control(Key.RIGHT, "▶", repeat = true), Control(Key.DOWN, "▼", repeat = true), Control(Key.ACTION, "Fire", repeat = true))
    override val hud: String get() = "SCORE $score  WAVE $wave  HEALTH $health"
    /**
     * The wave size is 3 + 2 × wave, so the first wave has 5 enemies.
     */
    init { spawn() }
    // Each enemy enters from a randomly chosen edge
    private fun spawn() { wave++; repeat(3 + wave*2) { val side = Random.nextInt(4); enemies += Body(when(side) { 0->0f; 1->280f; else->Random.nextFloat()*280 }, when(side) { 2->0f; 3->335f; else->Random.nextFloat()*335 }, 20f, 20f, 0f, 0f) } }
    override fun press(key: Key) {
        when (key) {
            Key.UP -> me.y = max(0f, me.y - 10); Key.DOWN -> me.y = min(335f, me.y + 10); Key.LEFT -> me.x = max(0f, me.x - 10); Key.RIGHT -> me.x = min(280f, me.x + 10)
            // Firing does nothing when no enemies exist, because minByOrNull yields null.
            Key.ACTION -> if (cooldown <= 0f) enemies.minByOrNull { hypot(it.x - me.x, it.y - me.y) }?.let { t ->
                val d = max(1f, hypot(t.x - me.x, t.y - me.y)); shots += Body(me.x + 8, me.y + 8, 4f, 4f, (t.x - me.x) / d * 260f, (t.y - me.y) / d * 260f); cooldown = 0.22f
            }
            else -> {}
        }
    }
    override fun update(dt: Float) {
        cooldown -= dt; immunity -= dt
        // Enemies move at 20 + 3 × wave units per second (26 in wave 2), using the same floored
        // distance.
        enemies.forEach { val d = max(1f, hypot(me.x - it.x, me.y - it.y)); it.x += (me.x - it.x) / d * (20f + wave*3) * dt; it.y += (me.y - it.y) / d * (20f + wave*3) * dt }
        shots.forEach { it.step(dt) }
        shots.toList().forEach { s -> enemies.firstOrNull { it.overlaps(s) }?.let { enemies -= it; shots -= s; score += 25 } }
        // After a hit, 1.5 s of immunity means overlapping enemies cost only one health point per
        // window.
        if (immunity <= 0f && enemies.any { it.overlaps(me) }) { health--; immunity = 1.5f; if (health == 0) finish("Survived $wave waves — score $score") }
        // Shots are discarded once they pass 5 units beyond the bounds.
        shots.removeAll { it.x !in -5f..305f || it.y !in -5f..365f }
        if (enemies.isEmpty()) spawn()
    }
    // The player blinks while immune
    override fun draw(p: Screen) { enemies.forEach { p.sprite("alien", it.x, it.y, 22f, p.danger) }; shots.forEach { p.circle(it.x, it.y, 3f, p.accent) }; if (immunity <= 0f || (immunity*10).toInt()%2 == 0) p.sprite("person", me.x, me.y, 25f, p.accent) }
}
