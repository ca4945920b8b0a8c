/*
 * Tests for Play Together games and Ghost Chat as Ann sees them, with Ben's side played through
 * stubCall using his token. annWithBen prepares the chat and waits for the socket and the startup
 * refresh. Dialog helpers flatten the latest dialog's view tree and tap entries by their visible
 * label. Results are checked in the activity, in Ben's replies and in the GameRoutes tables.
 */
package com.quanoro.nativeapp

import android.app.Dialog
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.quanoro.nativeapp.KrewTestSupport.launchAs
import com.quanoro.nativeapp.KrewTestSupport.until
import com.quanoro.stub.GameRoutes
import com.quanoro.stub.KrewStub
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayTogetherTest {
    @Before
    fun startStandIn() {
        KrewTestSupport.annBenAndCid()
    }

    /** Ann signed in (her account cached as sign-in leaves it), with her chat with Ben known and her socket open. */
    private fun annWithBen(): Pair<MainActivity, KrewChat> {
        val id = stubCall("tua", "/chats/start", JSONObject().put("userId", "ub")).getJSONObject("chat").getString("id")
        KrewTestSupport.session.cachedAccountJson = JSONObject().put("id", "ua").put("name", "Ann").toString()
        val activity = launchAs("ua")
        // Waits for the socket, the chat and the end of the startup refresh, so later pushes and
        // dialogs are not disturbed by a refresh still in flight.
        until("the chat and the socket") { KrewStub.connected("ua") && activity.allChats.any { it.id == id } && !activity.startupRemoteRefreshInFlight }
        return activity to activity.allChats.first { it.id == id }
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Flattens the tree depth first, with each parent before its children.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private fun Dialog.texts() = window!!.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }
    private fun Dialog.tap(label: String) {
        // Finds the first TextView whose text equals the label, then climbs its parents until one
        // has a click listener, since a label may sit inside a clickable row. The !! fails the
        // test if none is clickable.
        var view: View? = window!!.decorView.all().first { it is TextView && it.text.toString() == label }
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }
    /** Opens [chat] and picks [entry] from its menu, as the user does. */
    private fun MainActivity.fromChatMenu(chat: KrewChat, entry: String) {
        showChat(chat)
        root.findViewWithTag<View>("chatMenu")!!.performClick()
        dialog().tap(entry)
    }
    /**
     * action is appended to the game's path, as in "/respond" or "/move"; when it is empty, the
     * call reads the game.
     */
    private fun game(token: String, id: String, action: String = "", body: JSONObject? = null) = stubCall(token, "/games/$id$action", body)

    @Test
    fun ticTacToeIsPlayedToAWinBothSeeAndAMoveOutOfTurnIsRefused() {
        val (activity, chat) = annWithBen()
        activity.fromChatMenu(chat, "Play Together")
        dialog().tap("❌  Tic-Tac-Toe")
        until("the board") { dialog().window!!.decorView.all().any { it is GridLayout } }
        val board = dialog()
        // The nine cells are the grid's children in order, indices 0 to 8.
        val cells = board.window!!.decorView.all().filterIsInstance<GridLayout>().single().let { grid -> List(9) { grid.getChildAt(it) as Button } }
        // single also checks that exactly one game was created.
        val id = GameRoutes.games.values.single().id
        assertTrue("Waiting for your friend…" in board.texts())
        // Ben accepts through the server; the board must then enable Ann's first move.
        game("tub", id, "/respond", JSONObject().put("accept", true))
        // ann waits until the cell is enabled, meaning it is her turn, clicks it, and waits for
        // her X to show.
        fun ann(cell: Int) { until("Ann's turn") { cells[cell].isEnabled }; cells[cell].performClick(); until("Ann's move") { cells[cell].text == "X" } }
        fun ben(cell: Int) = game("tub", id, "/move", JSONObject().put("cell", cell))
        ann(0)
        // After Ann's move the cells stay disabled until Ben moves.
        assertFalse(cells[4].isEnabled)
        // The server refuses a second move by Ann with its own error text, whatever the UI allows.
        assertEquals("It is not your turn", game("tua", id, "/move", JSONObject().put("cell", 4)).getString("error"))
        // Ann takes cells 0, 1 and 2 while Ben takes 3 and 4, so Ann's third move completes the
        // top row before Ben can finish his.
        ben(3); ann(1); ben(4); ann(2)
        until("Ann's win") { "You won! 🏆" in board.texts() }
        // Ben's copy of the game must show it completed, with Ann as the winner.
        val seenByBen = game("tub", id).getJSONObject("game")
        assertEquals("completed", seenByBen.getString("status"))
        assertEquals("ua", seenByBen.getString("winnerUserId"))
    }

    @Test
    fun aSnakeChallengeRecordsBothScoresAndNamesTheWinner() {
        val (activity, chat) = annWithBen()
        activity.openPlayTogether(chat)
        dialog().tap("🐍  Snake")
        // The board counts as shown once the latest dialog is no longer the bottom-sheet picker.
        until("the snake board") { dialog() !is BottomSheetDialog }
        // Advances the main looper's clock by 20 seconds without real waiting. The next wait
        // expects Ann's score to be saved by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        until("Ann's score saved") { "Your score is saved. Waiting for your friend." in dialog().texts() }
        val game = GameRoutes.games.values.single()
        game("tub", game.id, "/respond", JSONObject().put("accept", true))
        // Ben accepts and then submits a score of 99.
        game("tub", game.id, "/snake-score", JSONObject().put("score", 99).put("durationSeconds", 40))
        // Reopens the game from Ann's fresh server copy, so the result screen is built from both
        // scores.
        activity.openGame(activity.api.gameFromJson(game("tua", game.id).getJSONObject("game")))
        until("the result") { "Your friend won" in dialog().texts() }
        // Ann's score is whatever her game produced. It must fall within 0 to 98, so Ben's 99 wins
        // outright.
        assertEquals(listOf(game.players[0].score, 99), game.players.map { it.score })
        assertTrue(game.players[0].score!! in 0..98)
        assertEquals("ub", game.winner)
    }

    @Test
    fun aOneMinuteGhostChatShowsAsActiveForBothAndEndsWhenEnded() {
        val (activity, chat) = annWithBen()
        activity.fromChatMenu(chat, "Ghost Chat")
        dialog().tap("1 minute")
        dialog().tap("Start Ghost Chat")
        until("the ghost chat for Ann") { activity.allChats.first { it.id == chat.id }.ghost?.status == "active" }
        // Choosing "1 minute" must give a lifetime of 60 seconds.
        assertEquals(60, activity.allChats.first { it.id == chat.id }.ghost!!.ttlSeconds)
        assertEquals("active", stubCall("tub", "/chats/${chat.id}").getJSONObject("chat").getJSONObject("ghost").getString("status"))
        val sent = stubCall("tub", "/chats/${chat.id}/messages", JSONObject().put("text", "boo")).getJSONObject("message")
        // Ben's message must expire 60 s × 1000 = 60000 ms after it was created.
        assertEquals(60_000L, sent.getLong("messageExpiresAtMs") - sent.getLong("createdAtMs"))
        // Waits both for Ben's message and for the refresh to finish, so ending the ghost chat
        // does not race that refresh.
        until("Ben's message and the refresh the ghost chat started, taken in by Ann's app") { activity.allChats.first { it.id == chat.id }.lastMessage == "boo" && !activity.startupRemoteRefreshInFlight }
        activity.openGhostSettings(chat)
        dialog().tap("End Ghost Chat")
        // Ending the ghost chat must clear it to null for Ann, and Ben's server copy must lose the
        // ghost key entirely.
        until("the ghost chat ended for Ann") { activity.allChats.first { it.id == chat.id }.ghost == null }
        assertFalse(stubCall("tub", "/chats/${chat.id}").getJSONObject("chat").has("ghost"))
    }

    @Test
    fun aGhostChatThatRequiresBiometricsOpensOnlyAfterASuccessfulPrompt() {
        val (activity, chat) = annWithBen()
        // Ben turns on a ghost chat that requires biometrics through the server, and Ann's app
        // must pick it up.
        stubCall("tub", "/chats/${chat.id}/ghost", JSONObject().put("ttlSeconds", 300).put("requireBiometric", true))
        until("the ghost chat") { activity.allChats.first { it.id == chat.id }.ghost?.requireBiometric == true }
        // The biometric manager's shadow reports strong biometrics available, so opening the chat
        // goes through the prompt.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true); setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        activity.openGhostChat(chat)
        until("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A lockout error must show its message as a toast and leave no chat open.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        until("the refusal") { ShadowToast.getTextOfLatestToast() == "Too many attempts" }
        assertNull(activity.activeChat)
        activity.openGhostChat(chat)
        until("the second prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        until("the ghost chat open") { activity.activeChat?.id == chat.id }
    }

    @Test
    fun aGroupChatIsRefusedForBothFeatures() {
        // The group is created on the server before launch.
        val id = stubCall("tua", "/groups", JSONObject().put("name", "Trip").put("memberIds", JSONArray().put("ub").put("uc")))
            .getJSONObject("chat").getString("id")
        val activity = launchAs("ua")
        until("the group") { activity.allChats.any { it.id == id } }
        val group = activity.allChats.first { it.id == id }
        // Both features must refuse a group chat with a toast, so the latest toast is read right
        // after each call.
        activity.openPlayTogether(group)
        assertEquals("Play Together is available in one-to-one chats", ShadowToast.getTextOfLatestToast())
        activity.openGhostSettings(group)
        assertEquals("Ghost Chat is available in one-to-one chats", ShadowToast.getTextOfLatestToast())
        // The server also refuses to create a game in a group chat, with the same message.
        assertEquals("Play Together is available in one-to-one chats", stubCall("tua", "/chats/$id/games", JSONObject().put("type", "snake")).getString("error"))
        // Neither refusal may leave an entry in the games or ghosts tables.
        assertTrue(GameRoutes.games.isEmpty() && GameRoutes.ghosts.isEmpty())
    }
}
