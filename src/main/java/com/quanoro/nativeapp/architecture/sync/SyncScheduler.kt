/*
 * Enqueues the chat sync worker as two uniquely named jobs: one immediate run and one that recurs
 * every 15 minutes. Both wait for a connected network, and the unique names stop repeated schedule
 * calls from stacking duplicate jobs.
 */
package com.quanoro.nativeapp.architecture.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SyncScheduler @Inject constructor(@ApplicationContext private val context: Context) {
    fun schedule() {
        val manager = WorkManager.getInstance(context)
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // KEEP leaves any pending or running one-shot sync untouched, so calling this again does
        // not restart it.
        manager.enqueueUniqueWork("krew-active-profile-chat-sync-now", ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<ChatSyncWorker>().setConstraints(constraints).build())
        // UPDATE applies the new spec to an existing periodic job instead of adding another, and
        // the initial delay holds the first periodic run back by one full interval.
        manager.enqueueUniquePeriodicWork("krew-active-profile-chat-sync", ExistingPeriodicWorkPolicy.UPDATE, PeriodicWorkRequestBuilder<ChatSyncWorker>(15, TimeUnit.MINUTES).setInitialDelay(15, TimeUnit.MINUTES).setConstraints(constraints).build())
    }
}
