/*
 * An axis-aligned moving box; step advances it by velocity times dt, and overlaps ignores touching
 * edges.
 */
package com.quanoro.nativeapp.ai.arcade

data class Body(
    var x: Float,
    var y: Float,
    val w: Float,
    val h: Float,
    var vx: Float = 0f,
    var vy: Float = 0f
) {
    fun overlaps(b: Body) = x < b.x + b.w && x + w > b.x && y < b.y + b.h && y + h > b.y
    fun step(dt: Float) { x += vx * dt; y += vy * dt }
}
