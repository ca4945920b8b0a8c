/*
 * Broadcast receiver that declares two action strings, one for a debug incoming call and one for a
 * debug end call, for intents aimed at it.
 */
package com.quanoro.nativeapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class KrewDebugCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
    }

    companion object {
        const val ACTION_DEBUG_INCOMING_CALL = "com.quanoro.nativeapp.DEBUG_INCOMING_CALL"
        const val ACTION_DEBUG_END_CALL = "com.quanoro.nativeapp.DEBUG_END_CALL"
    }
}
