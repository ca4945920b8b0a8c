/*
 * Runs a top-down tank fight in which the player's tank moves one step per key press and fires
 * along its facing, while enemy tanks act on a fixed timer. The player's step and each enemy's
 * advance are taken only if the moved copy of the tank overlaps no wall. The facing vector dx, dy
 * is set in press and read by the shot velocity and the turret marker in draw. Each update moves
 * both projectile lists, removes a wall and the projectile on contact, scores enemy kills, and
 * ends the game on a hit to the player or when no enemies remain.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.math.hypot

class TankGame : Game("Tank Battle", "Drive in four directions. Fire along your turret; brick walls can be destroyed.") {
    override val controls = listOf(
        Control(Key.UP, "▲", true), Control(Key.LEFT, "◀", true), Control(Key.RIGHT, "▶", true),
        Control(Key.DOWN, "▼", true), Control(Key.ACTION, "Fire", true),
    )
    /**
     * Facing is a unit vector that starts pointing up; a player shot gets 220 times it as
     * velocity.
     */
    private val me = Body(140f, 320f, 20f, 20f); private var dx = 0f; private var dy = -1f
    private val walls = mutableListOf<Body>(); private val enemies = mutableListOf<Body>()
    private val shots = mutableListOf<Body>(); private val hostile = mutableListOf<Body>()
    /**
     * Timer starts at zero, so enemies fire and move on the first update.
     */
    private var cooldown = 0f; private var timer = 0f
    init {
        // Grid of brick walls with a gap in the middle column
        for (r in 0 until 4) for (c in 0 until 5) if (c != 2) walls += Body(30f + c * 50f, 85f + r * 48f, 28f, 18f)
        // Enemies start on the top row at x 25, 135 and 245.
        repeat(3) { enemies += Body(25f + it * 110f, 25f, 20f, 20f) }
    }
    override fun press(key: Key) {
        // Facing changes even when the step is blocked, so a key press can just turn the tank.
        var nx = me.x; var ny = me.y
        when (key) {
            Key.LEFT -> { dx = -1f; dy = 0f; nx -= 9f }
            Key.RIGHT -> { dx = 1f; dy = 0f; nx += 9f }
            Key.UP -> { dx = 0f; dy = -1f; ny -= 9f }
            Key.DOWN -> { dx = 0f; dy = 1f; ny += 9f }
            // The offset of 8 centres the 4-unit shot on the 20-unit tank; firing leaves nx, ny
            // unchanged.
            Key.ACTION -> if (cooldown <= 0f) { shots += Body(me.x + 8f, me.y + 8f, 4f, 4f, dx * 220f, dy * 220f); cooldown = .3f }
            else -> Unit
        }
        // Only move if the new position does not run into a wall
        val next = me.copy(x = nx.coerceIn(0f, 280f), y = ny.coerceIn(0f, 340f))
        if (walls.none { it.overlaps(next) }) { me.x = next.x; me.y = next.y }
    }
    override fun update(dt: Float) {
        cooldown -= dt; timer -= dt
        // Each enemy periodically fires at the player and advances toward them
        if (timer <= 0f) { timer = .8f; enemies.forEach { e ->
            val diffX = me.x - e.x; val diffY = me.y - e.y; val distance = maxOf(1f, hypot(diffX, diffY))
            // The distance floor of 1 avoids division by zero; a gap of (30, 40) gives distance 50
            // and a velocity of (60, 80).
            hostile += Body(e.x + 8f, e.y + 8f, 4f, 4f, diffX / distance * 100f, diffY / distance * 100f)
            val next = e.copy(x = (e.x + diffX / distance * 12f).coerceIn(0f, 280f), y = (e.y + diffY / distance * 12f).coerceIn(0f, 340f))
            if (walls.none { wall -> wall.overlaps(next) }) { e.x = next.x; e.y = next.y }
        } }
        (shots + hostile).forEach { it.step(dt) }
        (shots + hostile).forEach { shot -> walls.firstOrNull { it.overlaps(shot) }?.let { walls.remove(it); shots.remove(shot); hostile.remove(shot) } }
        // Both loops walk copies (the concatenation and toList), so removing from the source lists
        // mid-loop is allowed.
        shots.toList().forEach { shot -> enemies.firstOrNull { it.overlaps(shot) }?.let { enemies.remove(it); shots.remove(shot); score += 100 } }
        // finish does not return from update, so the cleanup and the win check below still run
        // this frame.
        if (hostile.any { it.overlaps(me) } || enemies.any { it.overlaps(me) }) finish("Tank destroyed")
        // Projectiles are dropped once more than 10 units outside the 300 by 360 area.
        shots.removeAll { it.x !in -10f..310f || it.y !in -10f..370f }; hostile.removeAll { it.x !in -10f..310f || it.y !in -10f..370f }
        if (enemies.isEmpty()) finish("All enemy tanks destroyed!")
    }
    /**
     * The turret dot sits 12 units from the tank centre along the facing.
     */
    override fun draw(p: Screen) { walls.forEach { p.rect(it.x, it.y, it.w, it.h, p.dim) }; enemies.forEach { p.sprite("tank", it.x, it.y, 23f) }; p.sprite("tank", me.x, me.y, 23f, p.accent); p.rect(me.x + 9f + dx * 12f, me.y + 9f + dy * 12f, 4f, 4f, p.accent); shots.forEach { p.circle(it.x, it.y, 3f, p.accent) }; hostile.forEach { p.circle(it.x, it.y, 3f, p.danger) } }
}
