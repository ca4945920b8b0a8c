/*
 * Recovers messages from the server in the background, for one requested profile or every known
 * one, then resumes pending story uploads. Each request carries its enqueue time, and doWork skips
 * it when the profile's checkpoint in shared preferences is newer. Only a full successful pass
 * saves a checkpoint.
 */
package com.quanoro.nativeapp

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class KrewMessageRecoveryWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val session = KrewSession(applicationContext)
        // With no token there is nothing to recover, and returning success stops retries.
        if (session.token.isNullOrBlank()) return Result.success()

        // An empty id means all profiles, and it is also the checkpoint key for that case.
        val requestedProfileId = inputData.getString(KEY_PROFILE_ID).orEmpty()
        val prefs = applicationContext.getSharedPreferences(CHECKPOINT_PREFS, Context.MODE_PRIVATE)
        val requestedAt = inputData.getLong(KEY_REQUESTED_AT, 0L)
        // A run that started after this request was made has already covered it.
        if (requestedAt > 0 && prefs.getLong(requestedProfileId, 0L) >= requestedAt) return Result.success()
        // Taken before any network call, so requests made during this run are not skipped later.
        val startedAt = System.currentTimeMillis()
        val profiles = buildList {
            if (requestedProfileId.isNotBlank()) add(requestedProfileId)
            else {
                session.activeProfileId?.takeIf { it.isNotBlank() }?.let(::add)
                // Malformed cached JSON is ignored, leaving only the active profile, if there is
                // one.
                runCatching {
                    val parsed = JSONObject(session.cachedProfilesJson ?: "{}")
                    val array = parsed.optJSONArray("profiles")
                    if (array != null) {
                        for (index in 0 until array.length()) {
                            array.optJSONObject(index)?.optString("id")
                                ?.takeIf { it.isNotBlank() }?.let(::add)
                        }
                    }
                }
            }
        }.distinct()
        val api = KrewApi(session)
        for (profileId in profiles) {
            val result = api.recoverMessagesForProfile(profileId)
            // An expired login cannot be fixed by retrying, so the work fails without saving a
            // checkpoint.
            if (result.exceptionOrNull() is KrewApi.AuthExpiredException) return Result.failure()
            // Other failures retry the whole list, so profiles that already finished are recovered
            // again.
            if (result.isFailure) return Result.retry()
            withContext(Dispatchers.Main) { KrewPushSyncBus.notify(profileId, "") }
        }
        // The server answers again: stories saved while it could not be reached are uploaded now.
        StoryRepository(api).resumePendingUploads()
        // Example: requests at 4700 and 4800 queue up; the first runs at 5000 and saves 5000, so
        // the second sees 5000 >= 4800 and returns at once.
        prefs.edit().putLong(requestedProfileId, startedAt).apply()
        return Result.success()
    }

    companion object {
        private const val KEY_PROFILE_ID = "profile"
        private const val KEY_REQUESTED_AT = "requestedAt"
        private const val CHECKPOINT_PREFS = "krew_recovery_checkpoints"

        /**
         * Each profile id, empty included, has its own chain; APPEND_OR_REPLACE queues behind
         * pending work, or replaces it if that work failed or was cancelled.
         */
        fun enqueue(context: Context, profileId: String = "") {
            val request = OneTimeWorkRequestBuilder<KrewMessageRecoveryWorker>()
                .setInputData(workDataOf(KEY_PROFILE_ID to profileId, KEY_REQUESTED_AT to System.currentTimeMillis()))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "krew-message-recovery-$profileId",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
            )
        }
    }
}
