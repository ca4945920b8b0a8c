package com.quanoro.nativeapp.ai.arcade

import kotlin.random.Random

class WormBattle : Game("Worm Battle", "Two-player local battle. Eat food, avoid every trail, and be the last worm alive.") {
    override val controls = listOf(Control(Key.P1_UP, "P1 ▲"), Control(Key.P1_LEFT, "P1 ◀"), Control(Key.P1_RIGHT, "P1 ▶"), Control(Key.P1_DOWN, "P1 ▼"), Control(Key.P2_UP, "P2 ▲"), Control(Key.P2_LEFT, "P2 ◀"), Control(Key.P2_RIGHT, "P2 ▶"), Control(Key.P2_DOWN, "P2 ▼"))
    private data class Cell(val x: Int, val y: Int)
    private var a = mutableListOf(Cell(6,10), Cell(5,10), Cell(4,10)); private var b = mutableListOf(Cell(23,10), Cell(24,10), Cell(25,10))
    private var da = 1 to 0; private var db = -1 to 0; private var na = da; private var nb = db; private var food = Cell(15, 10)
    private var aliveA = true; private var aliveB = true; private var timer = 0f
    override val hud get() = "P1 ${a.size - 3}     P2 ${b.size - 3}"
    private fun turn(key: Key, one: Boolean) { val next = when (key) {
        Key.P1_UP, Key.P2_UP -> 0 to -1; Key.P1_DOWN, Key.P2_DOWN -> 0 to 1
        Key.P1_LEFT, Key.P2_LEFT -> -1 to 0; else -> 1 to 0
    }; val current = if (one) da else db
    // A worm cannot reverse straight back into itself
    if (next.first != -current.first || next.second != -current.second) if (one) na = next else nb = next }
    override fun press(key: Key) { when (key) {
        Key.P1_UP, Key.P1_DOWN, Key.P1_LEFT, Key.P1_RIGHT -> turn(key, true)
        Key.P2_UP, Key.P2_DOWN, Key.P2_LEFT, Key.P2_RIGHT -> turn(key, false)
        else -> Unit
    } }
    // Out of the 30x20 board or onto any trail
    private fun bad(trails: Set<Cell>, cell: Cell) = cell.x !in 0..29 || cell.y !in 0..19 || cell in trails
    override fun update(dt: Float) { timer += dt; if (timer < .21f) return; timer = 0f
        da = na; db = nb; val head1 = Cell(a.first().x + da.first, a.first().y + da.second); val head2 = Cell(b.first().x + db.first, b.first().y + db.second)
        val trails = (a + b).toSet(); if (aliveA && bad(trails, head1)) aliveA = false; if (aliveB && bad(trails, head2)) aliveB = false
        if (head1 == head2) { aliveA = false; aliveB = false }
        if (aliveA) { a.add(0, head1); if (head1 == food) food = Cell(Random.nextInt(30), Random.nextInt(20)) else a.removeAt(a.lastIndex) }
        if (aliveB) { b.add(0, head2); if (head2 == food) food = Cell(Random.nextInt(30), Random.nextInt(20)) else b.removeAt(b.lastIndex) }
        if (!aliveA || !aliveB) finish(if (aliveA) "Player 1 wins!" else if (aliveB) "Player 2 wins!" else "Draw") }
    override fun draw(p: Screen) { p.rect(food.x * 10f, food.y * 17f + 10f, 9f, 16f, p.danger); a.forEach { p.rect(it.x * 10f, it.y * 17f + 10f, 9f, 16f, p.accent) }; b.forEach { p.rect(it.x * 10f, it.y * 17f + 10f, 9f, 16f) } }
}
