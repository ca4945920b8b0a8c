/*
 * Runs a chat media upload as WorkManager background work and delivers it as a message. enqueue
 * copies the file and optional thumbnail into a per-request folder under filesDir with a job.json,
 * then enqueues unique work keyed by profile and client id. doWork reads that folder, checks the
 * signed-in account, uploads through presigned URLs (reusing uploaded.json on retry) and sends the
 * message, falling back to sending the file directly. Success writes result.json, which
 * awaitResult reads after polling WorkInfo; a final failure caches a failed message and posts a
 * notification.
 */
package com.quanoro.nativeapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

class KrewMediaUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The folder is named by the work id, which is the same request.id that enqueue used, so
        // this run finds the files written for it.
        val dir = File(applicationContext.filesDir, "media-uploads/$id")
        // A missing or unparseable job.json fails at once without retrying, since nothing is known
        // about what to upload.
        val job = runCatching { JSONObject(File(dir, "job.json").readText()) }.getOrNull()
            ?: return@withContext Result.failure(workDataOf("error" to "Upload details are missing"))
        val file = File(dir, job.getString("file"))
        val session = KrewSession(applicationContext)
        val api = KrewApi(session)
        val profile = job.getString("profile")
        // If there is no token, or the cached profile id differs from the account stored at
        // enqueue, the work fails without retrying and without caching a failed message.
        if (session.token.isNullOrBlank() || api.cachedAccountProfile()?.id != job.getString("account")) {
            return@withContext Result.failure(workDataOf("error" to "Sign in to the account that started this upload"))
        }
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationChannel(CHANNEL, "Media uploads", NotificationManager.IMPORTANCE_LOW))
        // The request code comes from the work id, so each upload gets its own PendingIntent and
        // notification id.
        val open = PendingIntent.getActivity(applicationContext, id.hashCode(), Intent(applicationContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // A negative percent gives an indeterminate bar, as used for the queued state.
        fun notification(percent: Int, detail: String) = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Uploading ${job.optString("name", "media")}")
            .setContentText(detail).setContentIntent(open).setOnlyAlertOnce(true).setSilent(true).setGroup("krew_uploads")
            .setOngoing(true).setProgress(100, percent, percent < 0).build()
        // Android 12+ refuses a foreground start from the background; the upload then runs as plain background work.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setForeground(ForegroundInfo(id.hashCode(), notification(-1, "Queued • continues in background"), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC))
            } else setForeground(ForegroundInfo(id.hashCode(), notification(-1, "Queued • continues in background")))
        }
        try {
            // The shared semaphore lets at most two uploads run past this point at once; a third
            // suspends here while its notification still shows queued.
            slots.withPermit {
                if (!file.isFile || file.length() <= 0L) throw IllegalArgumentException("Upload file is missing")
                // Progress is capped at 99, so an upload that reports 100 still shows 99 until the
                // message is actually sent.
                val report: (Int, Long, Long) -> Unit = { percent, sent, total ->
                    val capped = percent.coerceAtMost(99)
                    runCatching { manager.notify(id.hashCode(), notification(capped, "$capped% • ${Formatter.formatShortFileSize(applicationContext, sent)} / ${Formatter.formatShortFileSize(applicationContext, total)}")) }
                    setProgressAsync(workDataOf("percent" to capped))
                }
                val type = job.getString("type")
                val mime = job.getString("mime")
                val clientId = job.getString("clientId")
                val chatId = job.getString("chatId")
                val captionOrName = job.getString("text")
                val reply = job.optString("reply").takeIf { it.isNotBlank() }
                val uploadedFile = File(dir, "uploaded.json")
                // Any failure in this presigned path, other than cancellation or expired auth,
                // falls through to sending the file directly with the message.
                val sent = runCatching {
                    // A previous attempt may already have uploaded the media; reuse its paths.
                    val uploaded = if (uploadedFile.exists()) JSONObject(uploadedFile.readText()) else {
                        var thumbPath: String? = null
                        val thumb = File(dir, "thumbnail.jpg")
                        if (thumb.exists()) {
                            thumbPath = api.presignMediaUpload(thumb.name, "image/jpeg", "image", profileId = profile).getOrThrow().also {
                                api.uploadPresignedFile(it, thumb, "image/jpeg").getOrThrow()
                            }.path
                        }
                        // Stickers are presigned under the image category; other types pass their
                        // own type.
                        val upload = api.presignMediaUpload(file.name, mime, if (type == "sticker") "image" else type, profileId = profile).getOrThrow()
                        api.uploadPresignedFile(upload, file, mime, report).getOrThrow()
                        // uploaded.json is written only after both uploads succeed, so a retry
                        // that finds it skips straight to sending the message.
                        JSONObject().put("path", upload.path).put("thumbnail", thumbPath).also { uploadedFile.writeText(it.toString()) }
                    }
                    manager.notify(id.hashCode(), notification(99, "Finishing upload…"))
                    // A thumbnail value that is blank or the text "null" is passed as no
                    // thumbnail.
                    api.sendMediaMessage(
                        chatId, captionOrName, type, uploaded.getString("path"), mime,
                        reply, uploaded.optString("thumbnail").takeIf { it.isNotBlank() && it != "null" }, clientId, profile,
                        job.optBoolean("viewOnce", false)
                    ).getOrThrow()
                }.getOrElse { throwable ->
                    if (throwable is CancellationException || throwable is KrewApi.AuthExpiredException) throw throwable
                    // Fall back to sending the file directly with the message.
                    api.sendMediaFileMessage(
                        chatId, captionOrName, type, file, mime, reply, clientId, profile, report,
                        job.optBoolean("viewOnce", false)
                    ).getOrThrow()
                }.copy(fromMe = true, clientMessageId = clientId)
                // The sent message is cached with fromMe and the client id, so the chat can match
                // it to its pending entry.
                api.cacheUploadedMessage(profile, chatId, sent)
                // awaitResult reads this file to return the message to callers.
                File(dir, "result.json").writeText(Gson().toJson(sent))
                // Only the media copies are deleted; job.json and result.json stay in the folder.
                file.delete(); File(dir, "thumbnail.jpg").delete()
                withContext(Dispatchers.Main, KrewMediaUploadWorkerDoWorkNotifySentClosure(profile, chatId))
                Result.success()
            }
        } catch (error: CancellationException) { throw error } catch (error: Exception) {
            // runAttemptCount starts at 0, so attempts 0, 1 and 2 retry with the exponential
            // backoff set in enqueue, and the fourth failure is final; expired auth is final at
            // once.
            if (runAttemptCount < 3 && error !is KrewApi.AuthExpiredException) Result.retry() else {
                // The failed message points at the local file, so the chat can still show the
                // media and offer a retry.
                val failed = KrewMessage(job.getString("clientId"), true, job.getString("text"), "now", type = job.getString("type"), mediaUrl = Uri.fromFile(file).toString(), fileName = file.name, mimeType = job.getString("mime"), status = "failed", clientMessageId = job.getString("clientId"))
                api.cacheUploadedMessage(profile, job.getString("chatId"), failed)
                withContext(Dispatchers.Main, KrewMediaUploadWorkerDoWorkNotifyFailedClosure(profile, job))
                // The id is offset by one so this notice is separate from the progress
                // notification for the same work.
                manager.notify(id.hashCode() + 1, NotificationCompat.Builder(applicationContext, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_error).setContentTitle("Upload failed").setContentText("${job.optString("name")}: open Krew to retry").setContentIntent(open).setAutoCancel(true).build())
                // The error text is cut to 500 characters; awaitResult reports it as the failure
                // message.
                Result.failure(workDataOf("error" to (error.message ?: "Upload failed").take(500)))
            }
        }
    }

    companion object {
        private const val CHANNEL = "krew_media_uploads"
        /**
         * The semaphore lives in the companion, so it is shared by every worker instance in the
         * process.
         */
        private val slots = Semaphore(2)

        /**
         * Blocks the calling thread on the WorkManager future. It returns the id of work that is
         * still pending or running or has succeeded; failed or cancelled work gives null.
         */
        @Throws(InterruptedException::class, ExecutionException::class)
        fun existing(context: Context, profile: String, clientId: String): UUID? = WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork("media-$profile-$clientId").get()
            .firstOrNull { !it.state.isFinished || it.state == WorkInfo.State.SUCCEEDED }?.id

        fun enqueue(
            context: Context, file: File, thumbnail: File?, chatId: String, text: String, type: String, mime: String,
            reply: String?, clientId: String, profile: String, account: String, viewOnce: Boolean = false,
        ): UUID {
            // Work with the same profile and client id is reused, so sending the same message
            // twice starts only one upload.
            existing(context, profile, clientId)?.let { return it }
            val request = OneTimeWorkRequestBuilder<KrewMediaUploadWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS).addTag("krew-media-upload").build()
            // The folder is created from the request id before enqueueing, so the files exist
            // before the worker can start.
            val dir = File(context.filesDir, "media-uploads/${request.id}").apply { mkdirs() }
            // The file is copied so the upload does not depend on the caller's file staying in
            // place; its name is kept.
            val copied = File(dir, file.name); file.copyTo(copied, overwrite = true)
            thumbnail?.copyTo(File(dir, "thumbnail.jpg"), overwrite = true)
            // A null reply is stored as an empty string, which doWork reads back as no reply.
            File(dir, "job.json").writeText(
                JSONObject().put("file", copied.name).put("name", file.name).put("chatId", chatId)
                    .put("text", text).put("type", type).put("mime", mime).put("reply", reply ?: "")
                    .put("clientId", clientId).put("profile", profile).put("account", account)
                    .put("viewOnce", viewOnce).toString(),
            )
            // KEEP leaves any pending work with this name in place, and get blocks until the
            // enqueue is recorded.
            WorkManager.getInstance(context).enqueueUniqueWork("media-$profile-$clientId", ExistingWorkPolicy.KEEP, request).result.get()
            return request.id
        }

        /**
         * Polls WorkInfo every 400 ms until the work finishes, reading it on the IO dispatcher
         * each time.
         */
        suspend fun awaitResult(context: Context, id: UUID): kotlin.Result<KrewMessage> {
            var work = withContext(Dispatchers.IO, KrewMediaUploadWorkerAwaitResultWorkInfoClosure(context, id))
            while (work != null) {
                when {
                    work.state == WorkInfo.State.SUCCEEDED -> return withContext(Dispatchers.IO, KrewMediaUploadWorkerAwaitResultReadMessageClosure(context, id))
                    // Failed or cancelled work returns the worker's error text, or "Upload
                    // cancelled" when there is none.
                    work.state.isFinished -> return kotlin.Result.failure(IllegalStateException(work.outputData.getString("error") ?: "Upload cancelled"))
                    else -> {
                        delay(400)
                        work = withContext(Dispatchers.IO, KrewMediaUploadWorkerAwaitResultWorkInfoClosure(context, id))
                    }
                }
            }
            // A null WorkInfo means WorkManager no longer knows this id, so there is no result to
            // read.
            return kotlin.Result.failure(IllegalStateException("Upload was removed"))
        }
    }
}
