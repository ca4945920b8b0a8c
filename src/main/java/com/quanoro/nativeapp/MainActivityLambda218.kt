package com.quanoro.nativeapp

import android.app.Dialog

class MainActivityLambda218(
    private val dialog: Dialog,
    private val activity: MainActivity,
    private val chat: KrewChat,
    private val post: KrewPost,
    private val text: String
) : () -> Any? {
    override fun invoke(): Any? {
        return MainActivity.dialogChatPostLambda218(dialog, activity, chat, post, text)
    }
}
