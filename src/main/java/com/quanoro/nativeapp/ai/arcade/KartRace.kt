/*
 * A two-player race. Each gas press adds 48 speed, up to 220, and steering moves the kart 13
 * within 20–260. Each update decays speed by 34 per second, down to a floor of 45, and touching
 * one of the 13 random barriers drops speed to 45. Progress then grows by speed. Reaching 2700,
 * which is three laps of 900, ends the race, and player 1 is named when both reach it together.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class KartRace : Game("Rally Kart", "Two players. Accelerate and steer through three laps; avoid the barriers.") {
    private data class Kart(var lane: Float, var progress: Float = 0f, var speed: Float = 0f)

    override val controls = listOf(
        Control(Key.P1_LEFT, "P1 ◀"), Control(Key.P1_RIGHT, "P1 ▶"), Control(Key.P1_ACTION, "P1 GAS", true),
        Control(Key.P2_LEFT, "P2 ◀"), Control(Key.P2_RIGHT, "P2 ▶"), Control(Key.P2_ACTION, "P2 GAS", true),
    )
    private val one = Kart(95f)
    private val two = Kart(205f)
    private val obstacles = mutableListOf<Pair<Float, Float>>()

    init {
        repeat(13) { obstacles += Random.nextFloat() * 280 + 10 to Random.nextFloat() * 350 }
    }

    /**
     * The lap shown is progress / 900 + 1, capped at 3, so progress 1850 shows lap 3.
     */
    override val hud get() = "P1 LAP ${min(3, (one.progress / 900).toInt() + 1)}     P2 LAP ${min(3, (two.progress / 900).toInt() + 1)}"

    override fun press(key: Key) {
        // Any key outside the P1 set selects kart two, and the when below ignores it unless it is
        // a P2 key.
        val kart = if (key in listOf(Key.P1_LEFT, Key.P1_RIGHT, Key.P1_ACTION)) one else two
        when (key) {
            Key.P1_LEFT, Key.P2_LEFT -> kart.lane = max(20f, kart.lane - 13)
            Key.P1_RIGHT, Key.P2_RIGHT -> kart.lane = min(260f, kart.lane + 13)
            Key.P1_ACTION, Key.P2_ACTION -> kart.speed = min(220f, kart.speed + 48)
            else -> Unit
        }
    }

    override fun update(dt: Float) {
        for (kart in listOf(one, two)) {
            kart.speed = max(45f, kart.speed - 34 * dt)
            // Kart one is tested at y 285 and kart two at y 320, the same heights draw uses for
            // them.
            val box = Body(kart.lane, if (kart === one) 285f else 320f, 22f, 31f)
            if (obstacles.any { Body(it.first, it.second, 15f, 15f).overlaps(box) }) kart.speed = 45f
            kart.progress += kart.speed * dt
        }
        if (one.progress >= 2700 || two.progress >= 2700) finish(if (one.progress >= 2700) "Player 1 wins the race!" else "Player 2 wins the race!")
    }

    override fun draw(p: Screen) {
        p.rect(23f, 0f, 3f, 360f)
        p.rect(274f, 0f, 3f, 360f)
        repeat(12) { p.rect(148f, it * 34f, 4f, 18f, p.dim) }
        obstacles.forEach { p.rect(it.first, it.second, 15f, 15f, p.danger) }
        p.sprite("car", one.lane, 285f, 31f, p.accent)
        p.sprite("car", two.lane, 320f, 31f)
    }
}
