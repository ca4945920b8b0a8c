/*
 * Sends one chat media message from a foreground service. start() packs the chat, text, attachment
 * type, MIME type, file path, reply target and a fresh client id into an intent. onStartCommand
 * shows an ongoing upload notification. On an IO coroutine it then presigns the upload, sends the
 * file with progress updates, and posts a message that points at the uploaded path. On success the
 * message is cached and KrewPushSyncBus is told on the main thread. A second notification reports
 * the outcome, and stopSelf(startId) ends that start.
 */
package com.quanoro.nativeapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class KrewMediaUploadService : Service() {
  /**
   * SupervisorJob keeps one failed upload coroutine from cancelling uploads started by later
   * onStartCommand calls on the same service.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A missing intent or extra becomes an empty string, so the blank check below rejects it;
    // replyToId and clientId stay nullable.
    val chatId = intent?.getStringExtra(EXTRA_CHAT_ID).orEmpty()
    val text = intent?.getStringExtra(EXTRA_TEXT).orEmpty()
    val type = intent?.getStringExtra(EXTRA_TYPE).orEmpty()
    val mime = intent?.getStringExtra(EXTRA_MIME).orEmpty()
    val path = intent?.getStringExtra(EXTRA_FILE).orEmpty()
    val replyToId = intent?.getStringExtra(EXTRA_REPLY_TO)
    val clientId = intent?.getStringExtra(EXTRA_CLIENT_ID)
    ensureChannel()
    // startForeground runs before validation, so even a rejected start meets the rule that follows
    // startForegroundService.
    startForeground(NOTIFICATION_ID, notification("Uploading ${labelFor(type)}", ongoing = true).build())
    // If chat, type, MIME type or path is blank, this start ends and no upload happens.
    if (chatId.isBlank() || type.isBlank() || mime.isBlank() || path.isBlank()) {
      stopSelf(startId)
      return START_NOT_STICKY
    }

    scope.launch {
      val api = KrewApi(KrewSession(this@KrewMediaUploadService))
      val file = File(path)
      val manager = getSystemService(NotificationManager::class.java)
      // The three steps run in order, and each getOrThrow stops the chain; runCatching turns any
      // thrown failure into a failed Result.
      val result = runCatching {
        val upload = api.presignMediaUpload(file.name, mime, type).getOrThrow()
        // The percent is clamped to 0..99, so a reported 100 shows as 99 while the message send is
        // still pending.
        api.uploadPresignedFile(upload, file, mime) { percent, _, _ ->
          manager.notify(NOTIFICATION_ID, notification("Uploading ${labelFor(type)}", ongoing = true).setProgress(100, percent.coerceIn(0, 99), false).build())
        }.getOrThrow()
        // The message refers to upload.path from the presign response, not the local file path.
        api.sendMediaMessage(chatId, text, type, upload.path, mime, replyToId, clientMessageId = clientId).getOrThrow()
      }
      result.onSuccess { sent ->
        val profile = api.session.activeProfileId.orEmpty()
        // The sent message is cached with fromMe forced to true.
        api.cacheUploadedMessage(profile, chatId, sent.copy(fromMe = true))
        launch(Dispatchers.Main) { KrewPushSyncBus.notify(profile, chatId) }
      }
      // The result gets its own id: the foreground notification goes away with the service.
      if (result.isSuccess) {
        // The outcome notification is not ongoing, so notification() gives it max 0, which hides
        // the progress bar.
        manager.notify(NOTIFICATION_ID + 1, notification("${labelFor(type)} sent", ongoing = false).build())
      } else {
        // The failure text is the exception message, or a fixed fallback when that message is
        // null.
        manager.notify(
          NOTIFICATION_ID + 1,
          notification("Upload failed", ongoing = false)
            .setContentText(result.exceptionOrNull()?.message ?: "Could not upload media")
            .build()
        )
      }
      // stopSelf(startId) stops the service only if this was the latest start, so overlapping
      // uploads keep it alive.
      stopSelf(startId)
    }

    // If the process dies before stopSelf, the system redelivers this intent.
    return START_REDELIVER_INTENT
  }

  private fun ensureChannel() {
    // Notification channels exist only from Android O onward.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Media uploads",
      NotificationManager.IMPORTANCE_LOW
    )
    // This runs on every start; creating a channel that already exists does not reset its
    // importance.
    getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
  }

  /**
   * Ongoing notifications get an indeterminate bar with max 100, and finished ones pass max 0.
   */
  private fun notification(title: String, ongoing: Boolean): NotificationCompat.Builder =
    NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_upload)
      .setContentTitle(title)
      .setContentText("Krew")
      .setOngoing(ongoing)
      .setOnlyAlertOnce(true)
      .setProgress(if (ongoing) 100 else 0, 0, ongoing)
      .setPriority(NotificationCompat.PRIORITY_LOW)

  /**
   * Turns the type into the word used in titles; for example, "voice" gives "Uploading voice
   * note", and any unknown type reads "media".
   */
  private fun labelFor(type: String): String = when (type) {
    "image" -> "photo"
    "video" -> "video"
    "voice" -> "voice note"
    "file" -> "document"
    else -> "media"
  }

  companion object {
    private const val CHANNEL_ID = "krew_media_uploads"
    /**
     * The outcome notification uses NOTIFICATION_ID + 1, which is 4408.
     */
    private const val NOTIFICATION_ID = 4407
    private const val EXTRA_CHAT_ID = "chat_id"
    private const val EXTRA_TEXT = "text"
    private const val EXTRA_TYPE = "type"
    private const val EXTRA_MIME = "mime"
    private const val EXTRA_FILE = "file"
    private const val EXTRA_REPLY_TO = "reply_to"
    private const val EXTRA_CLIENT_ID = "client_id"

    fun start(
      context: Context,
      chatId: String,
      text: String,
      attachment: FileAttachment,
      replyToId: String?
    ) {
      // Each call makes a new random id prefixed "local-", which later goes to sendMediaMessage as
      // clientMessageId.
      val intent = Intent(context, KrewMediaUploadService::class.java)
        .putExtra(EXTRA_CHAT_ID, chatId)
        .putExtra(EXTRA_TEXT, text)
        .putExtra(EXTRA_TYPE, attachment.type)
        .putExtra(EXTRA_MIME, attachment.mime)
        .putExtra(EXTRA_FILE, attachment.file.absolutePath)
        .putExtra(EXTRA_REPLY_TO, replyToId)
        .putExtra(EXTRA_CLIENT_ID, "local-${java.util.UUID.randomUUID()}")
      // From O onward, startForegroundService requires the startForeground call that
      // onStartCommand makes first.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }
  }
}
