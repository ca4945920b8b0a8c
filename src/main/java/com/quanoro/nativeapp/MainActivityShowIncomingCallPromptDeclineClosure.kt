/*
 * Tells the server that the call in this chat has ended when the incoming call is declined. A
 * failure is only logged, and a success does nothing more.
 */
package com.quanoro.nativeapp

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowIncomingCallPromptDeclineClosure(
  private val activity: MainActivity,
  private val chat: KrewChat,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    activity.api.sendCallEnded(chat.id).onFailure {
      Log.w("KrewCall", "Could not send decline/end push", it)
    }
  }
}
