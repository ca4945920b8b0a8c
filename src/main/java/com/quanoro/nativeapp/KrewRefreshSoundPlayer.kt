/*
 * Loads one bundled refresh sound into a single-stream SoundPool when constructed and plays it
 * quietly on request. play skips the sound until loading has reported success, and also when the
 * music stream volume is zero. release frees the pool, after which the player should not be used.
 */
package com.quanoro.nativeapp

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.util.Log

class KrewRefreshSoundPlayer(context: Context) {
  private val appContext = context.applicationContext
  private val soundPool = SoundPool.Builder()
    .setMaxStreams(1)
    .setAudioAttributes(
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    )
    .build()
  private var soundId = 0
  private var loaded = false

  init {
    soundPool.setOnLoadCompleteListener { _, sampleId, status ->
      loaded = status == 0 && sampleId == soundId
      Log.d("KrewSound", "loadRefresh success=$loaded")
    }
    soundId = soundPool.load(appContext, R.raw.krew_refresh, 1)
  }

  fun play(reason: String) {
    if (!loaded) {
      Log.d("KrewSound", "skipRefresh reason=not_loaded")
      return
    }
    val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    // If the AudioManager is unavailable the fallback of 1 lets the sound play.
    if ((audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 1) <= 0) {
      Log.d("KrewSound", "skipRefresh reason=muted")
      return
    }
    // Plays at 0.28 volume on both channels with priority 1, no loop and normal rate.
    soundPool.play(soundId, 0.28f, 0.28f, 1, 0, 1f)
    Log.d("KrewSound", "playRefresh reason=$reason")
  }

  fun release() {
    soundPool.release()
  }
}
