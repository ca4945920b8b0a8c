/*
 * Creates a profile space from the name and passcode fields, uploading the pending avatar, if one
 * is set, after passing it through resizedImageToAppFile. On success it clears that avatar and
 * reopens the profile spaces screen.
 */
package com.quanoro.nativeapp

import android.widget.EditText
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class MainActivityRenderProfileSpacesContentCreateProfileClosure(
    private val activity: MainActivity,
    private val createName: EditText,
    private val createPasscode: EditText,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var uploadFile: File? = null
        val avatarUri = activity.profileCreateAvatarUri
        if (avatarUri != null) {
            // The timestamp gives each upload its own file name. Without a pending avatar,
            // uploadFile stays null and null is sent.
            uploadFile = activity.resizedImageToAppFile(avatarUri, "profile-space-${System.currentTimeMillis()}.jpg", 720)
        }
        activity.api.createProfileSpace(
            createName.text.toString(),
            createPasscode.text.toString(),
            uploadFile,
            "image/jpeg",
        ).onSuccess { created ->
            uploadFile?.let { activity.mediaCache.remember(created.avatar, it) }
            // This is cleared only on success, so a failed attempt keeps the chosen avatar for a
            // retry.
            activity.profileCreateAvatarUri = null
            activity.toast("Profile created")
            activity.showProfileSpaces()
        }.onFailure { error ->
            if (activity.handleAuthFailure(error)) return
            activity.toast(error.message ?: "Could not create profile")
        }
    }
}
