package com.quanoro.nativeapp

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Uploads an optional theme image and saves the chat theme on the server for all members. */
internal class MainActivityUpdateChatThemeOnServerClosure(
    private val stagedImage: MainActivity.NativeAttachment?,
    private val activity: MainActivity,
    private val chat: KrewChat,
    private val theme: KrewChatTheme,
    private val removeImage: Boolean,
    private val reset: Boolean,
    private val updated: KrewChat
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            var uploadedPath: String? = null
            var uploadedFile: File? = null
            if (stagedImage != null) {
                uploadedFile = withContext(Dispatchers.IO) {
                    activity.resizedImageToAppFile(
                        stagedImage.uri,
                        "chat-theme-${chat.id}-${System.currentTimeMillis()}.jpg",
                        1440
                    )
                }
                val presigned = activity.api.presignMediaUpload(uploadedFile.name, "image/jpeg", "image").getOrThrow()
                activity.api.uploadPresignedFile(presigned, uploadedFile, "image/jpeg").getOrThrow()
                uploadedPath = presigned.path
            }
            val remoteTheme = activity.api.setChatTheme(
                chat.id,
                theme.color,
                theme.incomingBubble,
                theme.outgoingBubble,
                uploadedPath,
                removeImage,
                reset
            ).getOrThrow()
            uploadedFile?.let { activity.mediaCache.remember(remoteTheme.imageUrl, it) }
            remoteTheme
        }.onSuccess { remoteTheme ->
            val chatWithTheme = updated.copy(theme = remoteTheme)
            activity.setActiveChat(chatWithTheme)
            activity.allChats = activity.allChats.map { if (it.id == chat.id) it.copy(theme = remoteTheme) else it }
            activity.api.updateCachedChatTheme(chat.id, remoteTheme)
            activity.showChat(chatWithTheme)
            activity.toast(if (chat.isGroup) "Theme updated for everyone" else "Theme updated for both")
        }.onFailure {
            if (activity.handleAuthFailure(it)) return@onFailure
            activity.toast(it.message ?: "Could not update chat theme")
        }
    }
}
