/*
 * Handles the edit-profile save. It shrinks any picked avatar into an app file, sends the form
 * fields with the existing country code, then caches the avatar, clears the pick and reopens the
 * profile.
 */
package com.quanoro.nativeapp

import android.widget.Button
import android.widget.EditText
import kotlinx.coroutines.CoroutineScope

internal class MainActivityRenderEditProfileFormSaveClosure(
    private val activity: MainActivity,
    private val name: EditText,
    private val handle: EditText,
    private val bio: EditText,
    private val me: KrewAccountProfile,
    private val save: Button,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            // With no picked avatar, cappedAvatar stays null and the update goes without an image.
            // The timestamp in the file name keeps each save's file distinct.
            val cappedAvatar = accountAvatarUri?.let { uri ->
                resizedImageToAppFile(uri, "avatar-${System.currentTimeMillis()}.jpg", 720)
            }
            api.updateAccountProfile(
                name.text.toString(),
                handle.text.toString(),
                bio.text.toString(),
                me.countryCode,
                cappedAvatar,
                "image/jpeg",
            ).onSuccess { profile ->
                cappedAvatar?.let { mediaCache.remember(profile.avatar, it) }
                accountAvatarUri = null
                toast("Profile updated")
                refreshSharedSocialState()
                showProfile()
            }.onFailure {
                if (handleAuthFailure(it)) return@onFailure
                // The button is restored only on failures other than auth failures, so the user
                // can retry.
                save.isEnabled = true
                save.text = "Save changes"
                toast(it.message ?: "Could not update profile")
            }
        }
    }
}
