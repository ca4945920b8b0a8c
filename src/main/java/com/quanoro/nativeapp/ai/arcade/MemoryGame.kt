/*
 * Plays a 16-tile pairs game on a 4×4 grid, where tile i sits at column i % 4 and row i / 4. press
 * moves a cursor and flips tiles, and update turns a mismatched pair face down after a short
 * delay. draw shows a tile's letter only while that tile is face up or matched.
 */
package com.quanoro.nativeapp.ai.arcade

class MemoryGame : Game("Memory Match", "Move to a tile and Flip. Match all eight pairs.") {
    private val cards = (listOf(0, 1, 2, 3, 4, 5, 6, 7) + listOf(0, 1, 2, 3, 4, 5, 6, 7)).shuffled()
    private val matched = mutableSetOf<Int>()
    private val visible = mutableListOf<Int>()
    private var selected = 0
    private var delay = 0f
    private var turns = 0

    override val hud: String get() = "PAIRS ${matched.size / 2} / 8  TURNS $turns"
    override val controls = listOf(Control(Key.UP, "▲"), Control(Key.LEFT, "◀"), Control(Key.RIGHT, "▶"), Control(Key.DOWN, "▼"), Control(Key.ACTION, "Flip"))

    override fun press(key: Key) {
        when (key) {
            Key.LEFT -> if (selected % 4 > 0) selected--
            Key.RIGHT -> if (selected % 4 < 3) selected++
            Key.UP -> if (selected >= 4) selected -= 4
            Key.DOWN -> if (selected < 12) selected += 4
            Key.ACTION -> {
                // Ignoring input during the delay stops a third tile from being flipped while a
                // mismatch is still showing, and the membership checks keep a tile from pairing
                // with itself.
                if (delay > 0 || selected in matched || selected in visible) return
                visible += selected
                if (visible.size == 2) {
                    turns++
                    if (cards[visible[0]] == cards[visible[1]]) {
                        matched += visible
                        visible.clear()
                        score += 10
                        // matched holds tile indices, so 16 means all eight pairs.
                        if (matched.size == 16) finish("All pairs found in $turns turns!")
                    } else delay = 0.8f
                }
            }
            else -> Unit
        }
    }

    override fun update(dt: Float) {
        if (delay > 0f) {
            delay -= dt
            // After 0.8 s the mismatched pair turns face down again.
            if (delay <= 0f) visible.clear()
        }
    }

    override fun draw(p: Screen) {
        val symbols = listOf("A", "B", "C", "D", "E", "F", "G", "H")
        repeat(16) { i ->
            val x = 8f + (i % 4) * 73f
            val y = 32f + (i / 4) * 73f
            p.rect(x, y, 67f, 67f, if (i == selected) p.accent else p.dim)
            p.text(if (i in visible || i in matched) symbols[cards[i]] else "?", x + 33f, y + 44f, 26f)
        }
    }
}
