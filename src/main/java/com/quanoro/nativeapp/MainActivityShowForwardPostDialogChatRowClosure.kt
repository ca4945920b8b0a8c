/*
 * Packs a dialog, chat, post and label into a no-argument function that calls
 * MainActivity.dismissAndForwardPostToChat when invoked.
 */
package com.quanoro.nativeapp

import android.app.Dialog

class MainActivityShowForwardPostDialogChatRowClosure(
    private val dialog: Dialog,
    private val activity: MainActivity,
    private val chat: KrewChat,
    private val post: KrewPost,
    private val label: String
) : () -> Any? {
    override fun invoke(): Any? {
        return MainActivity.dismissAndForwardPostToChat(dialog, activity, chat, post, label)
    }
}
