/*
 * Plays a tick for outgoing messages through a one-stream SoundPool that loads the sound
 * asynchronously when the player is built. The load listener sets a flag, and until it does,
 * `playSent` skips. `playSent` runs checks in a fixed order: direction, status, already played,
 * loaded, muted. Only a message that passes all of them has its id recorded in a bounded set, so
 * each id ticks at most once while it stays in that set. `release` frees the pool, and the player
 * should not be used afterwards.
 */
package com.quanoro.nativeapp

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.util.Log

import java.util.LinkedHashSet

/**
 * Plays a short tick once per own message that has reached the "sent" status.
 * Incoming messages, repeats and muted media volume are skipped.
 */
class KrewSendSoundPlayer(context: Context) {
  private val appContext = context.applicationContext
  private val soundPool: SoundPool = SoundPool.Builder()
    .setMaxStreams(1)
    .setAudioAttributes(
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    )
    .build()

  private var soundId: Int = 0
  private var loaded = false
  /**
   * Insertion-ordered, so `first()` is always the oldest recorded id, which the trimming loop
   * relies on.
   */
  private val playedMessageIds = LinkedHashSet<String>()

  init {
    soundPool.setOnLoadCompleteListener { _, _, status ->
      loaded = status == 0
      Log.d(TAG, "loadSendSound success=$loaded")
    }
    soundId = soundPool.load(appContext, R.raw.krew_send_tick, 1)
  }

  fun playSent(message: KrewMessage, stableId: String) {
    if (!message.fromMe) {
      Log.d(TAG, "skip reason=incoming")
      return
    }
    if (!message.status.equals("sent", ignoreCase = true)) {
      Log.d(TAG, "skip reason=not_sent messageId=$stableId status=${message.status}")
      return
    }
    if (playedMessageIds.contains(stableId)) {
      Log.d(TAG, "skip reason=already_played messageId=$stableId")
      return
    }
    if (!loaded) {
      Log.d(TAG, "skip reason=not_loaded messageId=$stableId")
      return
    }
    if (isMediaMuted()) {
      Log.d(TAG, "skip reason=muted messageId=$stableId")
      return
    }
    // The id is recorded only after all checks pass, so a message skipped because the sound wasn't
    // loaded or volume was muted can still tick on a later call.
    playedMessageIds.add(stableId)
    // Caps memory at 512 ids by evicting the oldest; an evicted id would tick again if it is
    // passed in later.
    while (playedMessageIds.size > 512) {
      playedMessageIds.remove(playedMessageIds.first())
    }
    soundPool.play(soundId, 0.42f, 0.42f, 1, 0, 1f)
    Log.d(TAG, "playSendTick messageId=$stableId")
  }

  fun release() {
    soundPool.release()
    playedMessageIds.clear()
  }

  /**
   * Only the music stream is checked, even though the pool plays with sonification attributes.
   */
  private fun isMediaMuted(): Boolean {
    val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
  }

  private companion object {
    const val TAG = "KrewSound"
  }
}
