/*
 * Runs a stacking game in which a block slides above the tower and press drops it, trimming it to
 * its overlap with the block below. update moves the slider and bounces it inside 0..300, and
 * press appends the trimmed block, narrows the slider to match and restarts it from alternating
 * sides.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.math.max
import kotlin.math.min

class StackGame : Game("Stack Tower", "Tap Stack when the moving block overlaps the tower. Overhang is cut off.") {
    private val blocks = mutableListOf(Body(85f, 330f, 130f, 16f, 0f, 0f)); private var x = 0f; private var width = 130f; private var direction = 1f
    override val controls = listOf(Control(Key.ACTION, "Stack"))
    override fun press(key: Key) {
        if (key != Key.ACTION) return
        // Example: a slider at 100..230 over a block at 85..215 leaves 100..215, width 115.
        val below = blocks.last(); val left = max(x, below.x); val right = min(x + width, below.x + below.w)
        if (right <= left) return finish("Missed the tower")
        width = right - left; blocks += Body(left, below.y - 18f, width, 16f, 0f, 0f); score++
        // Scroll the tower down once it grows too high
        if (blocks.last().y < 140f) blocks.forEach { it.y += 18f }
        if (blocks.size > 14) blocks.removeAt(0)
        x = if (score % 2 == 0) 0f else 300f - width; direction = if (x == 0f) 1f else -1f
    }
    override fun update(dt: Float) { x += direction * (85f + score*5) * dt; if (x < 0 || x + width > 300) { x = x.coerceIn(0f, 300f - width); direction = -direction } }
    override fun draw(p: Screen) { blocks.forEach { p.rect(it.x, it.y, it.w, it.h) }; p.rect(x, blocks.last().y - 18f, width, 16f, p.accent) }
}
