/*
 * Picks a game by dialog title and shows it in a dialog. The dialog has a heads-up text line, a
 * canvas view, a help line and rows of control buttons. ArcadeView drives the game: each draw
 * updates it by the time since the last frame, draws it scaled into the 300x360 area, calls back
 * so the texts refresh, and schedules the next frame. Buttons send keys through press. New game
 * swaps in a fresh game, and dismissing the dialog stops the frame loop.
 */
package com.quanoro.nativeapp.ai

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.quanoro.nativeapp.ai.arcade.*
import kotlin.math.min

/** Runs the ai/arcade games from the AI picker: a frame loop on a 300x360 logical canvas, the game's text and buttons. */
object RetroArcade {
    /**
     * Every call builds a new game object, so New game starts from scratch; an unknown title
     * throws.
     */
    private fun game(title: String): Game = when (title) {
        "Block Drop" -> BlockDrop(); "Road Racer" -> RoadRace(false); "Turbo Racer" -> RoadRace(true)
        "Brick Breaker", "Retro Pong", "Mini Tennis" -> PaddleGame(title)
        "Space Shooter" -> SpaceGame(false); "Alien Defense" -> SpaceGame(true); "Tank Battle" -> TankGame()
        "Maze Escape" -> MazeGame(false); "Ghost Maze" -> MazeGame(true); "Road Hopper" -> Hopper()
        "Catch Game" -> CatchGame(); "Sky Flyer" -> Flyer(); "Bomb Drop" -> BombGame(); "Target Shooter" -> TargetGame()
        "Stack Tower" -> StackGame(); "Goal Kick" -> GoalGame(); "Pixel Runner" -> Runner(false); "Coin Collector" -> Runner(true)
        "2048 Mini" -> MergeGame(); "Memory Match" -> MemoryGame(); "Higher or Lower" -> CardGame()
        "Worm Battle" -> WormBattle(); "Krew Kart" -> KartRace(); "Pixel Duel" -> PixelDuel(); "Krew Survival" -> Survival()
        else -> throw IllegalArgumentException("No arcade game $title")
    }

    /** The game's canvas: updates while the game runs and draws each frame until it ends or is closed. */
    internal class ArcadeView(context: Context, var game: Game, private val dark: Boolean, val changed: () -> Unit) : android.view.View(context) {
        /**
         * Set to false on dismiss so no more frames are scheduled.
         */
        var running = true
        /**
         * Zero means there was no previous frame, so the first frame after a start or restart
         * draws without updating.
         */
        private var last = 0L

        override fun onDraw(canvas: Canvas) {
            val now = SystemClock.uptimeMillis()
            // Each step is capped at 0.05 s: a 200 ms stall advances the game by only 0.05 s.
            if (last != 0L && !game.ended) game.update(min((now - last) / 1000f, .05f))
            last = now
            // Fits 300x360 into the view, centred only horizontally. A 600x900 view gives min(2,
            // 2.5) = 2, so the game fills 600x720 from the top.
            val scale = min(width / 300f, height / 360f)
            canvas.translate((width - 300 * scale) / 2, 0f); canvas.scale(scale, scale)
            canvas.clipRect(0f, 0f, 300f, 360f)
            canvas.drawColor(if (dark) Color.rgb(15, 19, 25) else Color.rgb(237, 241, 246))
            game.draw(Screen(canvas, if (dark) Color.WHITE else Color.rgb(27, 35, 43), Color.rgb(52, 126, 130),
                if (dark) Color.rgb(54, 64, 78) else Color.rgb(200, 210, 220), Color.rgb(214, 69, 65)))
            // Runs every frame so the heads-up text follows the score.
            changed()
            // Frames continue while the dialog is open and the game runs. Otherwise last is reset,
            // so the gap before a later redraw is not counted as game time.
            if (running && !game.ended) postInvalidateOnAnimation() else last = 0L
        }

        /**
         * Keys are ignored once the game has ended.
         */
        fun press(key: Key) { if (!game.ended) { game.press(key); changed(); invalidate() } }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun show(context: Context, name: String, dark: Boolean, title: String) {
        val ink = if (dark) Color.WHITE else Color.rgb(27, 35, 43)
        val hud = TextView(context).apply { setTextColor(ink); textSize = 15f }
        val help = TextView(context).apply { setTextColor(ink); textSize = 13f }
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 8, 24, 8) }
        // lateinit because refresh reads view, and view is assigned only after refresh is
        // declared.
        lateinit var view: ArcadeView
        fun refresh() {
            val g = view.game
            val top = if (g.ended) "${g.hud}  ·  ${g.result}" else g.hud
            // Texts are set only when they differ, since refresh runs on every frame.
            if (hud.text.toString() != top) hud.text = top
            val tip = if (g.ended) "Game over. Press New game to play again with $name." else g.help
            if (help.text.toString() != tip) help.text = tip
        }
        view = ArcadeView(context, game(title), dark) { refresh() }
        // The canvas is 360 dp tall.
        root.addView(hud); root.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (360 * context.resources.displayMetrics.density).toInt()))
        root.addView(help)
        // Two-player games get one row of buttons per player.
        view.game.controls.groupBy { it.key.name.substringBefore("_", "") }.values.forEach { group ->
            val row = LinearLayout(context)
            group.forEach { control ->
                row.addView(Button(context).apply {
                    text = control.label; isAllCaps = false
                    // Plain buttons press once per click.
                    if (!control.repeat) setOnClickListener { view.press(control.key) }
                    else {
                        // Held buttons press at once and then every 80 ms until the finger lifts
                        // or the touch is cancelled.
                        val again = object : Runnable { override fun run() { view.press(control.key); postDelayed(this, 80) } }
                        setOnTouchListener { button, event ->
                            when (event.actionMasked) {
                                MotionEvent.ACTION_DOWN -> { button.isPressed = true; again.run() }
                                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { button.isPressed = false; removeCallbacks(again) }
                            }
                            // The touch is consumed, so no click is also delivered.
                            true
                        }
                    }
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
            root.addView(row)
        }
        // Fills the texts before the first frame is drawn.
        refresh()
        val dialog = AlertDialog.Builder(context).setTitle(title).setView(root)
            .setNegativeButton("Close", null).setPositiveButton("New game", null).create()
        // Dialog buttons exist only once the dialog is shown. Setting the listener here keeps New
        // game from closing the dialog.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The invalidate restarts the frame loop, which stopped when the previous game
                // ended.
                view.game = game(title); refresh(); view.invalidate()
            }
        }
        // Stops the loop; the game object is left as it was.
        dialog.setOnDismissListener { view.running = false }
        dialog.show()
    }
}
