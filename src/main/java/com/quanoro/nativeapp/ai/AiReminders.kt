/*
 * Schedules, lists, cancels and delivers one-shot reminders. Private SharedPreferences are the
 * shared state: each reminder is a JSON payload stored under the key "account:profile:id". The
 * schedule method validates the request, writes the payload, then enqueues a delayed WorkManager
 * job whose only input is that key. The pending method reads these entries, cancel removes an
 * entry together with its unique work, and deliver turns an entry into a notification. The deliver
 * method removes every entry it finds, so a key is handled at most once.
 */
package com.quanoro.nativeapp.ai

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.quanoro.nativeapp.KrewSession
import com.quanoro.nativeapp.MainActivity
import com.quanoro.nativeapp.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object AiReminders {
    /**
     * The preferences file name and the channel id below use the same string but serve unrelated
     * purposes.
     */
    private const val PREFS = "krew_ai_reminders"
    private const val CHANNEL = "krew_ai_reminders"

    /**
     * Returns null on success, or when an identical key is already stored. Otherwise it returns a
     * message for the user, and checks stop at the first failure: permission, then notification
     * settings, then time, then sign-in.
     */
    fun schedule(
        context: Context,
        id: String,
        title: String,
        scheduledAt: String,
        name: String,
    ): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return "Enable notifications to receive reminders."
        }
        // The channel is created before its importance is read, so the lookup finds it on the
        // first call. Re-creating a channel the user has turned off leaves its importance at
        // IMPORTANCE_NONE, which the next check catches.
        ensureChannel(context)
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled() ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            context.getSystemService(NotificationManager::class.java)
                .getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE
        ) return "Enable Krew reminder notifications in Android Settings first."
        val at = parseTime(scheduledAt) ?: return "Please choose a valid date and time."
        if (at <= System.currentTimeMillis()) return "Choose a time in the future."

        val session = KrewSession(context)
        val accountId = accountId(session)
        if (accountId.isBlank() || session.token.isNullOrBlank()) return "Sign in to save a reminder."
        val profileId = session.activeProfileId.orEmpty()
        // The id is scoped by account and profile. For example, account "a1" with no active
        // profile and id "r7" gives "a1::r7".
        val key = "$accountId:$profileId:$id"

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A repeat request for the same key keeps the existing entry and its job, and reports
        // success.
        if (prefs.contains(key)) return null
        val payload = JSONObject()
            .put("id", id).put("title", title.take(160)).put("at", at)
            .put("name", name.take(40)).put("account", accountId).put("profile", profileId)
        try {
            // A synchronous commit puts the payload on disk before the job can run. A failed write
            // is turned into an exception so the catch block handles it.
            if (!prefs.edit().putString(key, payload.toString()).commit()) {
                error("Check failed.")
            }
            val delay = at - System.currentTimeMillis()
            val request = OneTimeWorkRequest.Builder(AiReminderWorker::class.java)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(Data.Builder().putString("key", key).build())
                .addTag("krew_ai_reminder")
                .build()
            // The unique name is derived from the key, and KEEP leaves any already-enqueued job
            // with that name untouched.
            WorkManager.getInstance(context)
                .enqueueUniqueWork("ai-reminder:$key", ExistingWorkPolicy.KEEP, request)
            return null
        } catch (e: Exception) {
            // Rolls back the stored entry so the contains check above does not block a later
            // retry.
            prefs.edit().remove(key).apply()
            return "The reminder could not be saved. Please try again."
        }
    }

    /**
     * Returns only reminders for the current account and profile, earliest first. Entries that are
     * not JSON strings or lack fields are skipped silently by runCatching.
     */
    fun pending(context: Context): List<Reminder> {
        val session = KrewSession(context)
        val account = accountId(session)
        val profile = session.activeProfileId.orEmpty()
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.values
            .mapNotNull { value -> runCatching {
                val json = JSONObject(value as String)
                if (json.optString("account") == account && json.optString("profile") == profile)
                    Reminder(json.getString("id"), json.getString("title"), json.getLong("at"))
                else null
            }.getOrNull() }
            .sortedBy { it.time }
    }

    fun cancel(context: Context, id: String) {
        val session = KrewSession(context)
        // The key is rebuilt from the current session, so only reminders of the active account and
        // profile can be cancelled.
        val key = "${accountId(session)}:${session.activeProfileId.orEmpty()}:$id"
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(key).commit()
        WorkManager.getInstance(context).cancelUniqueWork("ai-reminder:$key")
    }

    internal fun deliver(context: Context, key: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing entry means the reminder was cancelled or already delivered, so nothing is
        // shown.
        val payload = prefs.getString(key, null) ?: return
        val json = JSONObject(payload)
        val session = KrewSession(context)
        // Never show account A's reminder after a delayed job survives a sign-out/account switch.
        if (session.token.isNullOrBlank() || json.optString("account") != accountId(session)) {
            prefs.edit().remove(key).apply()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without permission the entry is dropped rather than kept for later.
            prefs.edit().remove(key).apply()
            return
        }
        ensureChannel(context)
        // A reminder from another profile of the same account is still announced. It opens
        // MainActivity and hides the title and companion name.
        val sameProfile = json.optString("profile") == session.activeProfileId.orEmpty()
        val target = if (sameProfile) AiCompanionActivity::class.java else MainActivity::class.java
        val intent = Intent(context, target)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Using the key's hash as the request code, and below as the notification id, gives each
        // reminder its own PendingIntent and notification slot.
        val pending = PendingIntent.getActivity(
            context, key.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_ai_companion)
            .setContentTitle(
                if (sameProfile) "${json.optString("name", "AI")} · Reminder" else "Krew reminder"
            )
            .setContentText(
                if (sameProfile) json.getString("title")
                else "You have a reminder in another profile."
            )
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    if (sameProfile) json.getString("title")
                    else "Open the profile where you created this reminder."
                )
            )
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        NotificationManagerCompat.from(context).notify(key.hashCode(), notification)
        // Removed after posting, so pending() stops listing it.
        prefs.edit().remove(key).apply()
    }

    data class Reminder(val id: String, val title: String, val time: Long)

    /**
     * Yields "" when there is no cached account or its JSON cannot be parsed. Callers treat "" as
     * signed out.
     */
    private fun accountId(session: KrewSession): String = runCatching {
        JSONObject(session.cachedAccountJson ?: "{}").optString("id")
    }.getOrDefault("")

    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL, "AI reminders", NotificationManager.IMPORTANCE_DEFAULT
                ).apply { description = "Reminders you confirm with your AI companion" }
            )
        }
    }

    /**
     * The pattern is chosen by whether a '.' appears. For example, "2030-01-05T09:30:00.000Z" uses
     * the millisecond pattern, while "2030-01-05T09:30:00+02:00" uses the other one. XXX accepts
     * both "Z" and "±hh:mm" offsets, and any parse error becomes null.
     */
    private fun parseTime(value: String): Long? = runCatching {
        val fraction = value.contains('.')
        SimpleDateFormat(
            if (fraction) "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" else "yyyy-MM-dd'T'HH:mm:ssXXX",
            Locale.US
        ).apply {
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(value)?.time
    }.getOrNull()
}
