/*
 * Runs a reminder job: a present "key" is passed to AiReminders.deliver; a thrown exception
 * retries until runAttemptCount reaches 3, then fails.
 */
package com.quanoro.nativeapp.ai

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class AiReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = try {
        inputData.getString("key")?.let { AiReminders.deliver(applicationContext, it) }
        Result.success()
    } catch (_: Exception) {
        if (runAttemptCount < 3) Result.retry() else Result.failure()
    }
}
