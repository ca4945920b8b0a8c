package com.quanoro.nativeapp

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Stores a chat theme on this device only, copying a staged image into app storage first. */
internal class MainActivityUpdateChatThemeOnDeviceClosure(
    private val theme: KrewChatTheme,
    private val stagedImage: MainActivity.NativeAttachment?,
    private val activity: MainActivity,
    private val chat: KrewChat
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            val storedTheme = if (stagedImage == null) {
                theme
            } else {
                val resized = withContext(Dispatchers.IO) {
                    activity.resizedImageToAppFile(
                        stagedImage.uri,
                        "local-chat-theme-${chat.id}-${System.currentTimeMillis()}.jpg",
                        1440
                    )
                }
                theme.copy(imageUrl = Uri.fromFile(resized).toString())
            }
            activity.session.setLocalChatTheme(chat.id, storedTheme)
            storedTheme
        }.onSuccess { storedTheme ->
            val updated = chat.copy(theme = storedTheme)
            activity.setActiveChat(updated)
            activity.allChats = activity.allChats.map { if (it.id == chat.id) it.copy(theme = storedTheme) else it }
            activity.showChat(updated)
            activity.toast("Theme applied only on this device")
        }.onFailure { activity.toast(it.message ?: "Could not save chat theme") }
    }
}
