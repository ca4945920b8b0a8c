/*
 * Lets the chat screen ask its host to start a call in a chat, in a given mode.
 */
package com.quanoro.nativeapp.architecture.presentation.chat

interface ChatHostActions {
    fun startChatCall(chatId: String, mode: String)
}
