/*
 * Base for each arcade game: subclasses supply controls, input, per-frame update and drawing, and
 * finish sets ended and result.
 */
package com.quanoro.nativeapp.ai.arcade

abstract class Game(val title: String, val help: String) {
    open val controls: List<Control> = listOf(Control(Key.LEFT, "◀", true), Control(Key.RIGHT, "▶", true))
    var score = 0
    var ended = false
    var result = ""
    open val hud get() = "SCORE $score"

    abstract fun update(dt: Float); abstract fun draw(p: Screen); abstract fun press(key: Key)
    fun finish(message: String) { ended = true; result = message }
}
