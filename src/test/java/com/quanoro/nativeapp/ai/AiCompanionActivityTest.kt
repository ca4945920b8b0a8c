/*
 * Exercises AiCompanionActivity as reached from MainActivity's "Krew AI" tab, against the KrewStub
 * server and the local AiCompanionStore. Setup signs in u1 with profile p1 on a new KrewSession.
 * Before launch builds the activity from the intent MainActivity started, helpers either fill the
 * store directly (named) or post messages through AiCompanionApi (seed). Assertions read the
 * visible texts of the window or the newest dialog, poll the server's history, or inspect the
 * store, WorkManager and NotificationManager; the reminder test then runs AiReminderWorker by
 * hand.
 */
package com.quanoro.nativeapp.ai

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.concurrent.futures.ResolvableFuture
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.quanoro.nativeapp.KrewSession
import com.quanoro.nativeapp.KrewTestSupport
import com.quanoro.nativeapp.KrewTestSupport.view
import com.quanoro.stub.KrewStub
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AiCompanionActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var session: KrewSession

    @Before
    fun signIn() {
        KrewStub.start().reset()
        KrewTestSupport.account("u1", "+15550001", "Ana")
        session = KrewSession(app).apply { token = "tu1"; cachedAccountJson = """{"id":"u1"}"""; activeProfileId = "p1" } // as the OTP screen leaves it
    }

    /**
     * Polls done for up to 10 seconds, running queued main-looper work and sleeping 20 ms between
     * tries; on timeout the check throws IllegalStateException naming what was awaited.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /**
     * Collects the text of every TextView under view depth-first, so EditText and Button text are
     * included too.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * Depth-first search for the first EditText. A child that is neither an EditText nor a
     * ViewGroup makes the cast throw, and runCatching turns that into null; firstNotNullOf throws
     * if no child yields one.
     */
    private fun findEdit(view: View): EditText =
        if (view is EditText) view else (0 until (view as ViewGroup).childCount).firstNotNullOf { runCatching { findEdit(view.getChildAt(it)) }.getOrNull() }

    private fun shown(activity: AiCompanionActivity) = texts(activity.window.decorView)
    /**
     * Casts to the androidx AlertDialog, so it fails if the newest dialog is of another kind.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Idles the main looper after the click so the button's handler and any dialog it opens run
     * before the test continues.
     */
    private fun confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Writes consent and name straight into the store and closes it, so launch opens an already
     * named companion without the setup dialogs.
     */
    private fun named() = AiCompanionStore(app, session).run { consent = true; name = "Nova"; close() }
    /**
     * Each send is a separate server call, posting "msg 1" up to "msg <count>" in order.
     */
    private fun seed(count: Int) = runBlocking { repeat(count) { AiCompanionApi(session).send(JSONObject().put("text", "msg ${it + 1}")) } }
    /** MainActivity signed in as u1, its "Krew AI" tab tapped, and the companion built from the intent it started. */
    private fun launch(): ActivityController<AiCompanionActivity> {
        val main = KrewTestSupport.launchAs("u1")
        main.view<View>("tab:Krew AI")!!.performClick()
        return Robolectric.buildActivity(AiCompanionActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    @Test
    fun namedCompanionAnswersAndBothSurviveARestart() {
        val first = launch()
        // The first dialog asks for consent; the second holds an EditText for the companion's
        // name.
        confirm() // consent
        findEdit(dialog().window!!.decorView).setText("Nova")
        confirm()
        val activity = first.get()
        // Waits until the server's history reports the name, so the name has been synced and not
        // only stored locally.
        until("the name to reach the server") { runBlocking { AiCompanionApi(session).history() }.getJSONObject("companion").optString("name") == "Nova" }
        activity.input.setText("hello there")
        activity.send.performClick()
        // The expected reply echoes the input and its word count, 2 for "hello there".
        until("the reply") { "Nova heard you: \"hello there\" (2 words)." in shown(activity) }
        first.pause().stop().destroy()

        // With the server offline, the relaunched activity can show the name, message and reply
        // only from its local cache.
        KrewStub.online = false
        val again = launch().get()
        until("the cached chat") { shown(again).containsAll(listOf("Nova", "hello there", "Nova heard you: \"hello there\" (2 words).")) }
    }

    @Test
    fun olderMessagesPageIn() {
        named(); seed(30)
        val activity = launch().get()
        // The newest page reaches back to "msg 6" but not to "msg 5"; loadOlder must then bring in
        // both "msg 1" and "msg 5".
        until("the newest page") { "msg 6" in shown(activity) }
        assertTrue("msg 5" !in shown(activity))
        activity.loadOlder()
        until("the older page") { shown(activity).containsAll(listOf("msg 1", "msg 5")) }
        assertEquals(10, activity.store.page(11).size)
    }

    @Test
    fun clearingEmptiesServerAndStore() {
        named(); seed(2)
        val activity = launch().get()
        until("the chat") { "msg 2" in shown(activity) }
        // Exactly one view may show the text "Clear"; single fails otherwise.
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Clear", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        confirm()
        until("the clear") { ShadowToast.getTextOfLatestToast() == "AI chat cleared" }
        assertTrue("msg 2" !in shown(activity))
        // Both the server history and the local store must be empty after the clear.
        assertEquals(0, AiCompanionApi.messages(runBlocking { AiCompanionApi(session).history() }).size)
        assertEquals(0, activity.store.page().size)
    }

    @Test
    fun reminderTheReplyAsksForIsScheduledAndDelivered() {
        // Granted first so the worker may post the reminder notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        named()
        val activity = launch().get()
        activity.input.setText("Remind me to water the plants in 5 minutes")
        activity.send.performClick()
        // The reply to the request must lead to a showing dialog that contains "Set a reminder?".
        until("the proposal") { ShadowDialog.getLatestDialog()?.isShowing == true && "Set a reminder?" in texts(dialog().window!!.decorView) }
        confirm()
        assertEquals("Reminder set", ShadowToast.getTextOfLatestToast())
        // The title must be the task alone, without "Remind me to" and "in 5 minutes".
        val reminder = AiReminders.pending(app).single()
        assertEquals("water the plants", reminder.title)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("krew_ai_reminder").get().size)

        // A direct executor makes the worker's tasks run on the test thread. The input key joins
        // user u1, profile p1 and the reminder id, matching the session from signIn; the two
        // updater lambdas return futures that are never completed.
        val direct = Executor { it.run() }
        val params = WorkerParameters(UUID.randomUUID(), Data.Builder().putString("key", "u1:p1:${reminder.id}").build(), emptyList(),
            WorkerParameters.RuntimeExtras(), 0, 0, direct, WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> ResolvableFuture.create() }, { _, _, _ -> ResolvableFuture.create() })
        // Running doWork must post one notification titled with the companion name and leave no
        // pending reminder.
        assertEquals(ListenableWorker.Result.success(), AiReminderWorker(app, params).doWork())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Nova · Reminder", shadowOf(posted).contentTitle)
        assertTrue(AiReminders.pending(app).isEmpty())
    }

    @Test
    fun renamingWithAnUnknownStoredGenderSavesNeutral() {
        // An empty string is stored as the gender; confirming the rename dialog must replace it
        // with "neutral".
        AiCompanionStore(app, session).run { consent = true; name = "Nova"; gender = ""; close() }
        val activity = launch().get()
        // Tapping the only view showing the companion's name opens the rename dialog.
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Nova", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        confirm()
        assertEquals("neutral", activity.store.gender)
    }
}
