/*
 * Sign-in and session tests for MainActivity against KrewStub. requestCode types a phone number,
 * taps send and takes the one-time code from what the stub prints to System.out, and enterCode
 * submits a code, so each test goes through the screens in the order a user would. Results are
 * checked on tagged views, on the session's stored token and on the stub's account records.
 */
package com.quanoro.nativeapp

import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.quanoro.nativeapp.KrewTestSupport.account
import com.quanoro.nativeapp.KrewTestSupport.launch
import com.quanoro.nativeapp.KrewTestSupport.until
import com.quanoro.nativeapp.KrewTestSupport.view
import com.quanoro.stub.KrewStub
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * lazy keeps one KrewSession per test instance and builds it only when first used, after
     * Robolectric has set up the application it reads.
     */
    private val session by lazy { KrewTestSupport.session }

    @Before
    fun startStandIn() {
        // No accounts are seeded here. Each test adds the ones it needs, so an unknown phone goes
        // on to new-account setup.
        KrewStub.start().reset()
    }

    /** Runs [block] and returns what the stand-in printed on the console meanwhile (still printed). */
    private fun console(block: () -> Unit): String {
        val printed = ByteArrayOutputStream()
        val console = System.out
        // Every byte goes both into the buffer and to the original stream, so output is captured
        // and still printed; the true argument turns on auto-flush.
        System.setOut(PrintStream(object : OutputStream() { override fun write(b: Int) { printed.write(b); console.write(b) } }, true))
        // finally restores the original System.out even when block throws, so capture never leaks
        // into later tests.
        try { block() } finally { System.setOut(console) }
        return printed.toString()
    }

    /**
     * The code is the first six digits following "code is" in the captured output; find!! fails
     * the test if no code was printed.
     */
    private fun MainActivity.requestCode(phone: String): String = console {
        view<EditText>("phone")!!.setText(phone)
        view<Button>("send")!!.performClick()
        // Waiting inside console keeps the capture running until the code boxes are shown.
        until("the code boxes") { view<View>("otpBoxes")!!.visibility == View.VISIBLE }
    }.let { Regex("code is (\\d{6})").find(it)!!.groupValues[1] }

    private fun MainActivity.enterCode(code: String) {
        view<EditText>("otp")!!.setText(code)
        view<Button>("verify")!!.performClick()
    }

    @Test
    fun signInWithThePrintedCodeReachesTheTabs() {
        account("ua", "15550100", "Ann")
        val activity = launch()
        // The number is typed without a dial code; launch selects the US entry, and with it the
        // number matches Ann's seeded phone.
        activity.enterCode(activity.requestCode("5550100"))
        until("the tabs") { activity.view<View>("tabs") != null }
        assertEquals("ua", KrewStub.account(session.token)?.id)
    }

    @Test
    fun aWrongCodeShowsTheServersErrorAndKeepsTheBoxes() {
        val activity = launch()
        // Picks whichever of two fixed codes differs from the real one, so the wrong code can
        // never be correct by chance.
        val wrong = if (activity.requestCode("5550101") == "123456") "654321" else "123456"
        activity.enterCode(wrong)
        until("the error") { activity.view<TextView>("error")!!.text.isNotEmpty() }
        assertEquals("That code is not right", activity.view<TextView>("error")!!.text.toString())
        assertEquals(View.VISIBLE, activity.view<View>("otpBoxes")!!.visibility)
        assertEquals(wrong, activity.view<EditText>("otp")!!.text.toString())
        assertNull(session.token)
    }

    @Test
    fun anEmptyPhoneFieldDoesNotSend() {
        val activity = launch()
        // The main looper is idled inside the capture, so anything the click posted has run before
        // the printed output is checked.
        val printed = console { activity.view<Button>("send")!!.performClick(); shadowOf(Looper.getMainLooper()).idle() }
        assertFalse(printed.contains("code is"))
        assertEquals(View.GONE, activity.view<View>("otpBoxes")!!.visibility)
        assertEquals("Enter your phone number.", activity.view<TextView>("error")!!.text.toString())
    }

    @Test
    fun aNewAccountGoesThroughNameSetup() {
        val activity = launch()
        activity.enterCode(activity.requestCode("5550102"))
        until("name setup") { activity.view<EditText>("name") != null }
        // Masks off the variation and flag bits to compare only the input class, which must be
        // plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT, activity.view<EditText>("name")!!.inputType and InputType.TYPE_MASK_CLASS)
        activity.view<EditText>("name")!!.setText("Bea")
        activity.view<Button>("continue")!!.performClick()
        until("the tabs") { activity.view<View>("tabs") != null }
        assertEquals("Bea", KrewStub.account(session.token)?.name)
    }

    @Test
    fun aRealtimeEventPushedByTheServerReachesTheActivity() {
        account("ua", "15550100", "Ann")
        account("ub", "15550199", "Ben")
        session.token = "tua"
        // The chat is created through the API before launch, using Ann's session and a phone
        // number with a dial code.
        val chat = runBlocking { KrewApi(session).startChat(phone = "5550199", dialCode = "+1").getOrThrow() }
        val activity = launch()
        // Waits for the open socket, the known chat and the end of the startup refresh, so the
        // push arrives after that refresh instead of racing it.
        until("the chat and the socket") { KrewStub.connected("ua") && activity.allChats.any { it.id == chat.id } && !activity.startupRemoteRefreshInFlight }
        val message = JSONObject().put("id", "m-push").put("chatId", chat.id).put("senderId", "ub").put("text", "ping from Ben")
            .put("createdAtMs", System.currentTimeMillis())
        // The event goes to Ann's socket only, shaped like a message.created event carrying the
        // full message.
        KrewStub.push(listOf("ua"), JSONObject().put("type", "message.created").put("chatId", chat.id).put("message", message))
        until("the pushed message") { activity.allChats.firstOrNull { it.id == chat.id }?.lastMessage == "ping from Ben" }
    }

    @Test
    fun anExpiredTokenReturnsToSignIn() {
        // The stub has no account with this token, and the test expects the app to clear it and
        // show sign-in.
        session.token = "expired"
        val activity = launch()
        until("sign-in") { activity.view<EditText>("phone") != null }
        assertNull(session.token)
    }
}
