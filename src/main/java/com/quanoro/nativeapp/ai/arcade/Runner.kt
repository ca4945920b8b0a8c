/*
 * Side-scrolling runner where the player stays at x 60 and obstacles, coins and platforms move
 * left at a speed that grows with distance. Update applies gravity, lands the player on the ground
 * or platforms, spawns objects on a random timer, then checks hits and scores.
 */
package com.quanoro.nativeapp.ai.arcade

import kotlin.random.Random

class Runner(private val collect: Boolean) : Game(if (collect) "Coin Collector" else "Pixel Runner", if (collect) "Jump between platforms, collect coins, and avoid enemies." else "Jump over spikes and duck under overhead obstacles.") {
    private val obstacles = mutableListOf<Body>(); private val coins = mutableListOf<Body>(); private val platforms = mutableListOf<Body>()
    private var y = 288f; private var vy = 0f; private var duck = 0f; private var distance = 0f; private var spawn = 1.2f
    override val controls = listOf(Control(Key.ACTION, "Jump"), Control(Key.DOWN, "Duck", true))
    /**
     * Jumping only works while vy is 0, which happens after landing on the ground or a platform.
     */
    override fun press(key: Key) { if (key == Key.ACTION && vy == 0f) vy = -360f; if (key == Key.DOWN) duck = 0.3f }
    /**
     * The ground puts the player's top at 288, so the feet are at 318; speed is 120 at the start
     * and reaches its 225 cap at distance 15750.
     */
    override fun update(dt: Float) { duck = maxOf(0f, duck - dt); val prevY = y; vy += 750f*dt; y += vy*dt; if (y>=288f){ y=288f; vy=0f }; val speed = minOf(225f, 120f+distance/150f); distance += speed*dt; spawn -= dt
        // In collect mode each spawn sets up a platform with three coins 27 units above it and an
        // enemy further right on the ground.
        if (spawn<=0f){ spawn = 1.35f + Random.nextFloat()*0.5f; if(collect){ platforms += Body(310f,240f,75f,8f); repeat(3){ coins += Body(320f+it*23f,213f,10f,10f) }; obstacles += Body(400f,291f,20f,29f) } else obstacles += if(Random.nextBoolean()) Body(310f,295f,23f,25f) else Body(310f,280f,45f,15f) }
        (obstacles + coins + platforms).forEach { it.x -= speed*dt }
        // land on a platform only when falling through its top edge this frame
        platforms.forEach { p -> if (vy>0 && prevY+30<=p.y && y+30>=p.y && p.x<81&&p.x+p.w>60 ){y=p.y-30;vy=0f} }
        // Ducking moves the hitbox down 15 and halves its height, so it fits under overhead bars
        // at y 280 to 295.
        val player=Body(60f,y+if(duck>0)15 else 0,20f,if(duck>0)15f else 30f); if(obstacles.any{it.overlaps(player)}) finish("Obstacle hit")
        // A collected coin adds 10; in plain mode the score is set from distance instead, one
        // point per 20 units.
        coins.removeAll { if (it.overlaps(player)){score+=10;true} else it.x<-20 }; obstacles.removeAll{it.x<-60}; platforms.removeAll{it.x<-90}; if(!collect) score=(distance/20).toInt()
    }
    override fun draw(p: Screen) { p.rect(0f,320f,300f,3f,p.dim); obstacles.forEach { if(collect) p.sprite("alien",it.x,it.y,25f) else p.rect(it.x,it.y,it.w,it.h) }; platforms.forEach{p.rect(it.x,it.y,it.w,it.h,p.dim)}; coins.forEach{p.circle(it.x+5,it.y+5,5f,p.accent)}; if(duck>0) p.rect(60f,y+15,22f,15f,p.accent) else p.sprite("person",60f,y,30f,p.accent) }
}
