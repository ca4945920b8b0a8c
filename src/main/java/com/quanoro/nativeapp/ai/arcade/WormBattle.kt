/*
 * Runs a two-player worm game on a 30 by 20 grid. Key presses only queue a direction for each
 * worm. Every 0.21 s update commits the queued directions, checks both new heads against the board
 * edges and the combined trails, then grows or shifts each living worm. The game ends as soon as
 * either worm dies.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.random.Random

class WormBattle : Game("Worm Battle", "Two-player local battle. Eat food, avoid every trail, and be the last worm alive.") {
    override val controls = listOf(Control(Key.P1_UP, "P1 ▲"), Control(Key.P1_LEFT, "P1 ◀"), Control(Key.P1_RIGHT, "P1 ▶"), Control(Key.P1_DOWN, "P1 ▼"), Control(Key.P2_UP, "P2 ▲"), Control(Key.P2_LEFT, "P2 ◀"), Control(Key.P2_RIGHT, "P2 ▶"), Control(Key.P2_DOWN, "P2 ▼"))
    private data class Cell(val x: Int, val y: Int)
    /**
     * The head of each worm is the first element, and the worms start three cells long, so the HUD
     * subtracts 3.
     */
    private var worm1 = mutableListOf(Cell(6,10), Cell(5,10), Cell(4,10)); private var worm2 = mutableListOf(Cell(23,10), Cell(24,10), Cell(25,10))
    /**
     * The queued directions are applied only on a tick, so only the last valid press between ticks
     * counts.
     */
    private var dir1 = 1 to 0; private var dir2 = -1 to 0; private var next1 = dir1; private var next2 = dir2; private var food = Cell(15, 10)
    private var alive1 = true; private var alive2 = true; private var timer = 0f
    override val hud get() = "P1 ${worm1.size - 3}     P2 ${worm2.size - 3}"
    /**
     * The reversal check compares against the committed direction: a worm moving right that takes
     * up and then left in one tick keeps up, because left reverses right.
     */
    private fun turn(key: Key, playerOne: Boolean) { val next = when (key) {
        Key.P1_UP, Key.P2_UP -> 0 to -1; Key.P1_DOWN, Key.P2_DOWN -> 0 to 1
        Key.P1_LEFT, Key.P2_LEFT -> -1 to 0; else -> 1 to 0
    }; val current = if (playerOne) dir1 else dir2
    // A worm cannot reverse straight back into itself
    if (next.first != -current.first || next.second != -current.second) if (playerOne) next1 = next else next2 = next }
    override fun press(key: Key) { when (key) {
        Key.P1_UP, Key.P1_DOWN, Key.P1_LEFT, Key.P1_RIGHT -> turn(key, true)
        Key.P2_UP, Key.P2_DOWN, Key.P2_LEFT, Key.P2_RIGHT -> turn(key, false)
        else -> Unit
    } }
    // Out of the 30x20 board or onto any trail
    private fun bad(trails: Set<Cell>, cell: Cell) = cell.x !in 0..29 || cell.y !in 0..19 || cell in trails
    /**
     * Resetting the timer to zero drops any overshoot past 0.21 s.
     */
    override fun update(dt: Float) { timer += dt; if (timer < .21f) return; timer = 0f
        dir1 = next1; dir2 = next2; val head1 = Cell(worm1.first().x + dir1.first, worm1.first().y + dir1.second); val head2 = Cell(worm2.first().x + dir2.first, worm2.first().y + dir2.second)
        // The trail set is built before either worm moves, so it still holds the tail cells about
        // to be vacated.
        val trails = (worm1 + worm2).toSet(); if (alive1 && bad(trails, head1)) alive1 = false; if (alive2 && bad(trails, head2)) alive2 = false
        // A head-on meeting in the same cell kills both worms, so it ends as a draw.
        if (head1 == head2) { alive1 = false; alive2 = false }
        if (alive1) { worm1.add(0, head1); if (head1 == food) food = Cell(Random.nextInt(30), Random.nextInt(20)) else worm1.removeAt(worm1.lastIndex) }
        if (alive2) { worm2.add(0, head2); if (head2 == food) food = Cell(Random.nextInt(30), Random.nextInt(20)) else worm2.removeAt(worm2.lastIndex) }
        // When both worms die, neither branch matches and the result is "Draw".
        if (!alive1 || !alive2) finish(if (alive1) "Player 1 wins!" else if (alive2) "Player 2 wins!" else "Draw") }
    /**
     * Cells are drawn 10 wide and 17 tall, shifted 10 units down.
     */
    override fun draw(p: Screen) { p.rect(food.x * 10f, food.y * 17f + 10f, 9f, 16f, p.danger); worm1.forEach { p.rect(it.x * 10f, it.y * 17f + 10f, 9f, 16f, p.accent) }; worm2.forEach { p.rect(it.x * 10f, it.y * 17f + 10f, 9f, 16f) } }
}
