/*
 * Saves one privacy setting as the pair of key and values[which]. Success reloads the social
 * profile into memory (null if that reload fails) and reopens privacy settings, while failure
 * toasts the error or a fallback.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowVisibilityPickerUpdatePrivacyClosure(
    private val activity: MainActivity,
    private val key: String,
    private val values: Array<String>,
    private val which: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.api.updateProfilePrivacy(mapOf(key to values[which])).onSuccess {
            activity.memorySocialProfile = activity.api.loadSocialProfile().getOrNull()
            activity.showPrivacySettings()
        }.onFailure { error ->
            activity.toast(error.message ?: "Could not update privacy")
        }
    }
}
