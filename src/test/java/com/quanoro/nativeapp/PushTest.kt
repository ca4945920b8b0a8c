/*
 * Drives KrewFirebaseMessagingService the way the system would, through onNewToken and
 * onMessageReceived, and checks what reaches the KrewStub server and the NotificationManager. Each
 * test starts from a reset KrewStub with accounts ua and ub. The push helper sets up a new service
 * instance for every call, so state that links two pushes, such as KrewIncomingCallState.pending,
 * lives outside the service object. Notifications are read back from Robolectric's shadow
 * NotificationManager. A tap is followed by sending the notification's content intent and then
 * building MainActivity from the intent that was started.
 */
package com.quanoro.nativeapp

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.quanoro.nativeapp.KrewTestSupport.account
import com.quanoro.nativeapp.KrewTestSupport.launchAs
import com.quanoro.nativeapp.KrewTestSupport.until
import com.quanoro.stub.AccountRoutes
import com.quanoro.stub.KrewStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The system drives the push service: a new token, then pushes as RemoteMessages (Google's push server cannot be reached here). */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        KrewStub.start().reset()
        account("ua", "15550100", "Ann")
        account("ub", "15550199", "Ben")
    }

    /**
     * Builds a RemoteMessage whose data map holds exactly the given pairs and hands it to a newly
     * set-up service; the tests choose the kind of push through the "type" entry.
     */
    private fun push(vararg data: Pair<String, String>) = Robolectric.setupService(KrewFirebaseMessagingService::class.java)
        .onMessageReceived(RemoteMessage.Builder("krew@fcm.googleapis.com").setData(mapOf(*data)).build())

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun aNewTokenReachesTheServer() {
        launchAs("ua")
        Robolectric.setupService(KrewFirebaseMessagingService::class.java).onNewToken("fcm-token-2")
        // Polls until AccountRoutes.pushTokens holds the new token for ua, since the upload does
        // not finish inside onNewToken.
        until("the token on the server") { AccountRoutes.pushTokens["ua"] == "fcm-token-2" }
    }

    @Test
    fun aMessagePushShowsANotificationWhoseTapOpensThatChat() {
        // Sets the shared session to ua's token so the KrewApi call below acts as ua. Dial code
        // "+1" with "5550199" gives ub's number 15550199, so the chat is between ua and ub.
        KrewTestSupport.session.token = "tua"
        val chat = runBlocking { KrewApi(KrewTestSupport.session).startChat(phone = "5550199", dialCode = "+1").getOrThrow() }
        launchAs("ua")
        push("type" to "message", "chatId" to chat.id, "senderName" to "Ben", "text" to "See you at 8")
        val notification = notifications().single()
        assertEquals("Ben", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("See you at 8", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Sending the content intent makes Robolectric record the activity it starts; the next
        // line builds MainActivity from that recorded intent.
        notification.contentIntent.send()
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Waits until the opened activity both targets the pushed chat and shows the chat screen's
        // back control.
        until("the chat opening") { opened.activeChat?.id == chat.id && opened.root.findViewWithTag<android.view.View>("chatBack") != null }
    }

    @Test
    fun aGhostChatsPushHidesTheMessage() {
        // Sent without launchAs, so no activity is running; with ghost set to "true" the body must
        // be the generic text instead of the message.
        push("type" to "message", "chatId" to "c9", "senderName" to "Ben", "text" to "secret", "ghost" to "true")
        assertEquals("New message", notifications().single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun aCallPushRingsUntilTheCallEndedPushStopsIt() {
        push("type" to "call", "chatId" to "c9", "mode" to "video", "callerName" to "Ben")
        assertEquals("Incoming video call", notifications().single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("c9", KrewIncomingCallState.pending?.chatId)
        // The call.ended push for the same chatId must both cancel the ringing notification and
        // clear the pending incoming call.
        push("type" to "call.ended", "chatId" to "c9")
        assertEquals(0, notifications().size)
        assertEquals(null, KrewIncomingCallState.pending)
    }
}
