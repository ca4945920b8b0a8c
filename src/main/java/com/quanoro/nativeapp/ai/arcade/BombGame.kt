/*
 * Runs a bomber round in which the plane crosses 300 units and then wraps to the left, 12 units
 * lower each pass, over ten towers of 2 to 9 blocks. Each update moves the plane and bombs, lets a
 * bomb take one block off the tower under it, and calls finish when the plane meets a tower or
 * every tower is gone.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.random.Random

class BombGame : Game("Bomb Drop", "Time your drops from the moving plane to clear all towers. Avoid tall buildings.") {
    private val towers = IntArray(10) { Random.nextInt(2, 10) }
    private val bombs = mutableListOf<Body>()
    private var x = 0f; private var altitude = 25f; private var cooldown = 0f
    override val controls = listOf(Control(Key.ACTION, "Drop bomb"))
    override fun press(key: Key) {
        // Bombs start under the plane and fall at 165 per second; the 0.3 s cooldown limits how
        // often they drop.
        if (key == Key.ACTION && cooldown <= 0) { bombs += Body(x + 10, altitude + 16, 5f, 8f, 0f, 165f); cooldown = .3f }
    }
    override fun update(dt: Float) {
        cooldown -= dt; x += 85 * dt; if (x > 300f) { x = 0f; altitude += 12f }
        bombs.forEach { it.step(dt) }
        // Iterates over a copy because hits remove bombs from the list.
        bombs.toList().forEach { b ->
            val i = (b.x / 30).toInt()
            // Columns are 30 wide and blocks 20 high, so a tower of height h tops out at 340 -
            // h*20.
            if (i in towers.indices && towers[i] > 0 && b.y > 340 - towers[i] * 20) { towers[i]--; score += 10; bombs -= b }
        }
        bombs.removeAll { it.y > 360f }
        val i = ((x + 10) / 30).toInt().coerceIn(0, 9)
        // Compares the plane's underside with the top of the tower under its nose; a 9-block tower
        // tops out at 160.
        if (altitude + 20 >= 340 - towers[i] * 20) finish("Plane hit a tower")
        if (towers.all { it == 0 }) finish("All towers cleared!")
    }
    override fun draw(p: Screen) {
        towers.forEachIndexed { i, h -> repeat(h) { level -> p.rect(2f + i * 30, 320f - level * 20, 26f, 18f) } }
        p.sprite("ship", x, altitude, 22f, p.accent)
        bombs.forEach { p.circle(it.x, it.y, 4f, p.danger) }
    }
}
