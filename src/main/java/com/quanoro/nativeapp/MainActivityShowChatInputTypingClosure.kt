/*
 * Watches the chat input so that each text change refreshes the send/action icon and reports the
 * typing state for this chat.
 */
package com.quanoro.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import java.util.concurrent.atomic.AtomicReference

class MainActivityShowChatInputTypingClosure(private val activity: MainActivity, private val chat: KrewChat, private val input: EditText, private val selectedAttachment: AtomicReference<MainActivity.NativeAttachment?>, private val send: ImageView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        activity.refreshActionIcon(input, selectedAttachment, send)
        // Typing is reported as true only when the text has a non-whitespace character, so
        // clearing the field or typing only spaces sends false; this runs on every change.
        activity.sendTyping(chat, !s?.toString().isNullOrBlank())
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
