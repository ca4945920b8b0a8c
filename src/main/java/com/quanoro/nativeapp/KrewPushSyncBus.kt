/*
 * Process-wide hook that forwards a profile and chat ID pair to one replaceable listener.
 */
package com.quanoro.nativeapp

object KrewPushSyncBus {
  var listener: ((String, String) -> Unit)? = null

  fun notify(profileId: String, chatId: String) {
    listener?.invoke(profileId, chatId)
  }
}
