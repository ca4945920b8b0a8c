/*
 * Plays one of three ball-and-paddle games, chosen by `variant`. "Brick Breaker" gives a bottom
 * paddle, a ceiling and a wall of bricks, with three lives. "Mini Tennis" gives a bottom player
 * paddle and a top computer paddle. Any other name gives left and right vertical paddles. `press`
 * moves `player` and arms the serve, and `update` steps `ball` and handles bounces, hits and
 * points. `serve` resets the ball after each point or lost life. `player` and `opponent` hold
 * paddle centres along the paddle's axis of movement.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.math.abs

class PaddleGame(private val variant: String) : Game(
    variant,
    if (variant == "Brick Breaker") "Launch the ball and clear every brick. Three lives."
    else "Move your paddle to return the ball. First to 7 wins."
) {
    /**
     * This is the paddle centre: x in brick and tennis modes, y in side mode. It is drawn from
     * `player - 28` with a width of 56.
     */
    var player = 150f
    var opponent = 150f
    private var enemyScore = 0
    private var lives = 3
    private var launched = false
    val ball = Body(147f, 290f, 7f, 7f, 90f, -140f)
    val bricks = mutableListOf<Body>()
    private val brick = variant == "Brick Breaker"
    private val tennis = variant == "Mini Tennis"

    init {
        // Builds 5 rows of 8 bricks, 40 in all, on a 36-unit pitch. The last column starts at x
        // 258 and ends at 291.
        if (brick) repeat(5) { row -> repeat(8) { col -> bricks += Body(6f + col * 36f, 30f + row * 17f, 33f, 13f) } }
        // Side-mode paddles move vertically, so they start at the middle of the taller axis.
        if (!brick && !tennis) {
            player = 180f
            opponent = 180f
        }
    }

    override val hud: String
        get() = if (brick) "SCORE $score  LIVES $lives" else "YOU $score : $enemyScore OPPONENT"
    override val controls = if (brick || tennis) listOf(
        Control(Key.LEFT, "◀", true), Control(Key.RIGHT, "▶", true), Control(Key.ACTION, "Serve")
    ) else listOf(
        Control(Key.UP, "▲", true), Control(Key.DOWN, "▼", true), Control(Key.ACTION, "Serve")
    )

    override fun press(key: Key) {
        when (key) {
            // A floor of 28 keeps the 56-wide paddle's near edge at 0 or beyond.
            Key.LEFT, Key.UP -> player = (player - 14f).coerceAtLeast(28f)
            // The ceiling is 300 − 28 = 272 for horizontal paddles and 360 − 28 = 332 for vertical
            // ones.
            Key.RIGHT, Key.DOWN -> player = (player + 14f).coerceAtMost(if (brick || tennis) 272f else 332f)
            // Serving only sets the flag; the ball starts from wherever `serve` or `init` left it.
            Key.ACTION -> launched = true
            else -> {}
        }
    }

    /**
     * Every point or lost life comes back here, which clears `launched` so the ball waits for the
     * next Serve press.
     */
    private fun serve() {
        launched = false
        ball.x = 147f
        ball.y = 180f
        ball.vx = 100f
        ball.vy = -145f
    }

    override fun update(dt: Float) {
        // Before launch the brick ball rides on the paddle at y 310, while the other modes keep
        // the ball frozen in place.
        if (!launched) {
            if (brick) {
                ball.x = player
                ball.y = 310f
            }
            return
        }
        ball.step(dt)
        if (brick || tennis) {
            // 293 is 300 minus the 7-unit ball width, so the ball reflects off both side walls.
            if (ball.x <= 0f || ball.x >= 293f) {
                ball.x = ball.x.coerceIn(0f, 293f)
                ball.vx = -ball.vx
            }
            // Returns only while falling, inside a 17-unit band above the paddle, and within 32
            // units of its centre. `vx` becomes five times the offset, so a hit 10 units right of
            // centre gives `vx` 50. Snapping y to 307 stops the same hit from triggering again on
            // the next frame.
            if (ball.vy > 0f && ball.y in 307f..324f && abs(ball.x - player) < 32f) {
                ball.y = 307f
                ball.vy = -abs(ball.vy)
                ball.vx = (ball.x - player) * 5f
            }
            if (brick) {
                if (ball.y < 0f) {
                    ball.y = 0f
                    ball.vy = abs(ball.vy)
                }
                // At most one brick is removed per frame, and only vertical speed reverses.
                val hit = bricks.firstOrNull { it.overlaps(ball) }
                if (hit != null) {
                    bricks.remove(hit)
                    ball.vy = -ball.vy
                    score += 10
                    if (bricks.isEmpty()) finish("All bricks cleared!")
                }
            } else {
                // The opponent chases the ball at up to 100 units per second, so at dt 0.016 it
                // moves at most 1.6 units per frame.
                opponent += (ball.x - opponent).coerceIn(-100f * dt, 100f * dt)
                if (ball.vy < 0f && ball.y in 24f..38f && abs(ball.x - opponent) < 31f) {
                    ball.y = 38f
                    ball.vy = abs(ball.vy)
                    ball.vx = (ball.x - opponent) * 5f
                }
                if (ball.y < 0f) {
                    score++
                    serve()
                }
            }
            // Past the bottom, the ball costs a life in brick mode or gives the opponent a point
            // in tennis. It is served again in either case.
            if (ball.y > 360f) {
                if (brick) {
                    lives--
                    if (lives == 0) finish("Out of lives")
                } else enemyScore++
                serve()
            }
        } else {
            // 353 is 360 minus the ball height, so the ball bounces off the top and bottom edges.
            if (ball.y <= 0f || ball.y >= 353f) {
                ball.y = ball.y.coerceIn(0f, 353f)
                ball.vy = -ball.vy
            }
            opponent += (ball.y - opponent).coerceIn(-100f * dt, 100f * dt)
            if (ball.vx < 0f && ball.x in 13f..25f && abs(ball.y - player) < 32f) {
                ball.x = 25f
                // Each return speeds the ball up by 3.5%, so a `vx` of 100 becomes 103.5.
                ball.vx = abs(ball.vx) * 1.035f
                ball.vy = (ball.y - player) * 5f
            }
            if (ball.vx > 0f && ball.x in 275f..285f && abs(ball.y - opponent) < 32f) {
                ball.x = 274f
                ball.vx = -abs(ball.vx) * 1.035f
                ball.vy = (ball.y - opponent) * 5f
            }
            if (ball.x < 0f) {
                enemyScore++
                serve()
            }
            if (ball.x > 300f) {
                score++
                serve()
            }
        }
        // Both non-brick modes end when either side reaches 7, checked after every update.
        if (!brick && (score >= 7 || enemyScore >= 7)) finish(if (score >= 7) "You win!" else "Opponent wins")
    }

    override fun draw(screen: Screen) {
        if (brick) {
            bricks.forEach { screen.rect(it.x, it.y, it.w, it.h) }
            screen.rect(player - 28f, 322f, 56f, 7f, screen.accent)
        } else if (tennis) {
            repeat(15) { screen.rect(it * 20f, 179f, 10f, 2f, screen.dim) }
            screen.rect(player - 28f, 322f, 56f, 7f, screen.accent)
            screen.rect(opponent - 28f, 28f, 56f, 7f)
        } else {
            repeat(18) { screen.rect(149f, it * 20f, 2f, 10f, screen.dim) }
            screen.rect(15f, player - 28f, 7f, 56f, screen.accent)
            screen.rect(279f, opponent - 28f, 7f, 56f)
        }
        // Adding 3 to x and y centres the radius-4 circle on the 7×7 ball body.
        screen.circle(ball.x + 3f, ball.y + 3f, 4f, screen.accent)
        if (!launched) screen.text("Tap Serve", 150f, 210f)
    }
}
