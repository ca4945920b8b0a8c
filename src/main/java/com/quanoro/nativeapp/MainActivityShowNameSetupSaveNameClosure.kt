/*
 * Saves the display name during onboarding. Success logs the account id together with the id of
 * the cached profile of type "main", or an empty id when there is none, and then opens the
 * signed-in entry. Failure shows the message or a fallback and re-enables the continue button.
 */
package com.quanoro.nativeapp

import android.util.Log
import android.widget.Button
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowNameSetupSaveNameClosure(
    private val activity: MainActivity,
    private val value: String,
    private val error: TextView,
    private val continueButton: Button
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.api.updateAccountName(value)
            .onSuccess { account ->
                val mainProfileId = activity.api.cachedProfiles().firstOrNull { it.type == "main" }?.id ?: ""
                Log.d("KrewOnboarding", "nameSaved userId=${account.id} profileId=$mainProfileId")
                activity.showAuthenticatedEntry()
            }
            .onFailure {
                error.text = it.message ?: "Could not save your name."
                continueButton.isEnabled = true
            }
    }
}
