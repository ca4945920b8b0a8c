/*
 * Checks that the Robolectric app is a KrewApplication whose WorkManager uses HiltWorkerFactory,
 * and that each of three unique work names has enqueued work. The check for each name is retried
 * with eventually until the list is non-empty.
 */
package com.quanoro.nativeapp

import androidx.work.WorkManager
import com.quanoro.nativeapp.architecture.eventually
import androidx.hilt.work.HiltWorkerFactory
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KrewApplicationTest {
    @Test
    fun startsInjectedWithRecoveryAndSyncWorkEnqueued() {
        val app = RuntimeEnvironment.getApplication() as KrewApplication
        val work = WorkManager.getInstance(app)
        assertTrue(app.workManagerConfiguration.workerFactory is HiltWorkerFactory)
        for (name in listOf("krew-message-recovery-", "krew-active-profile-chat-sync-now", "krew-active-profile-chat-sync")) {
            eventually { work.getWorkInfosForUniqueWork(name).get().takeIf { it.isNotEmpty() } }
        }
    }
}
