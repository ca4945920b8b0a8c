/*
 * Runs a three-lane dodging game: update ticks the brake timer, spawns cars at a fixed interval,
 * scrolls them down at the current speed, ends the run when one touches the player's car and
 * scores each car that leaves the bottom. Turbo raises base speed, cap, growth and spawn rate.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.random.Random

class RoadRace(private val turbo: Boolean) : Game(if (turbo) "Turbo Racer" else "Road Racer", "Steer between lanes and dodge cars. Hold Brake to slow down.") {
    val cars = mutableListOf<Body>(); private var lane=1; private var distance=0f; private var spawn=0f; private var braking=0f
    override val controls = listOf(Control(Key.LEFT,"◀"), Control(Key.RIGHT,"▶"), Control(Key.ACTION,"Brake",true))
    /**
     * Speed grows with score, e.g. score 10 gives 160 in turbo and 105 otherwise; caps are reached
     * at score 60 and 95.
     */
    private fun speed() = if (turbo) minOf(310f, 130f + 3*score) else minOf(190f, 95f + score)
    override val hud: String get() = "SCORE $score  SPEED ${speed().toInt()}"
    override fun press(key: Key) { when(key){ Key.LEFT -> lane = maxOf(0, lane-1); Key.RIGHT -> lane = minOf(2, lane+1); Key.ACTION -> braking = 0.2f; else -> {} } }
    /**
     * Lane x is 51+lane*75, so 51, 126 or 201; cars past y 365 are counted before removal, so each
     * scores once.
     */
    override fun update(dt: Float) { braking = maxOf(0f, braking - dt); val currentSpeed = speed() * if (braking > 0f) 0.55f else 1f; distance += currentSpeed * dt; spawn -= dt; if (spawn <= 0f) { spawn = if (turbo) 0.85f else 1.25f; cars += Body(51f + Random.nextInt(3) * 75f, -48f, 28f, 44f) }; cars.forEach { it.y += currentSpeed*dt }; val playerCar = Body(51f + lane*75f, 292f, 28f, 44f); if (cars.any { it.overlaps(playerCar) }) finish("Crash!"); score += cars.count { it.y > 365f }; cars.removeAll { it.y > 365f } }
    /**
     * Lane marks start at -45 and shift by distance mod 45, so they scroll without a gap at the
     * top.
     */
    override fun draw(p: Screen) { p.rect(27f,0f,3f,360f); p.rect(269f,0f,3f,360f); listOf(103f,178f).forEach { x -> repeat(10) { p.rect(x, (distance % 45f) + it*45f - 45f,2f,22f,p.dim) } }; cars.forEach { p.sprite("car", it.x, it.y, 44f) }; p.sprite("car", 51f + lane*75f, 292f, 44f, p.accent) }
}
