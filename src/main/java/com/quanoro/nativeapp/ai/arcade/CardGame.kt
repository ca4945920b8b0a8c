/*
 * Plays higher-or-lower with ranks 1 to 13, four of each, reshuffling when the deck runs out. Each
 * Left or Right press draws a card, compares it with the shown one, adjusts the score as a streak,
 * and makes the drawn card the new shown card.
 */
package com.quanoro.nativeapp.ai.arcade

class CardGame : Game("Higher or Lower", "Predict the next card. Ace is low; a tie leaves your streak unchanged.") {
    private val deck = mutableListOf<Int>(); private fun next(): Int {
        if (deck.isEmpty()) deck += (1..13).flatMap { v -> List(4) { v } }.shuffled(); return deck.removeAt(0)
    }
    private var card = next(); private var feedback = "Choose higher or lower"
    override val controls = listOf(Control(Key.LEFT, "Lower"), Control(Key.RIGHT, "Higher"))
    override fun press(key: Key) {
        if (key != Key.LEFT && key != Key.RIGHT) return
        val drawn = next()
        val correct = if (key == Key.RIGHT) drawn > card else drawn < card
        // The tie test comes first, so an equal card leaves the score alone whichever key was
        // pressed.
        feedback = if (drawn == card) "Tie — streak preserved" else if (correct) { score++; "Correct!" } else { score = 0; "Miss — streak reset" }
        card = drawn
    }
    override fun update(dt: Float) {}
    override fun draw(p: Screen) { p.rect(70f, 45f, 160f, 220f, p.dim); p.text(when(card){1->"A";11->"J";12->"Q";13->"K";else->card.toString()}, 150f, 170f, 60f, p.accent); p.text(feedback, 150f, 300f, 13f) }
}
