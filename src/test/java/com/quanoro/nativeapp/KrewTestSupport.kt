package com.quanoro.nativeapp

import android.os.Looper
import android.view.View
import com.quanoro.stub.KrewStub
import com.quanoro.stub.StubAccount
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the screen tests share: stand-in accounts (token "t" + id), signing one in, launching MainActivity and waiting on the main looper. */
object KrewTestSupport {
    val session: KrewSession get() = KrewSession(RuntimeEnvironment.getApplication())

    /** Runs the main looper until [done] holds (fails after 15 s naming [what]). */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    fun account(id: String, phone: String, name: String): StubAccount =
        StubAccount(id, phone).apply { this.name = name; tokens += "t$id" }.also { KrewStub.accounts[id] = it }

    /** The stand-in started and emptied, with Ann (ua), Ben (ub) and Cid (uc). */
    fun annBenAndCid() {
        KrewStub.start().reset()
        account("ua", "15550100", "Ann")
        account("ub", "15550199", "Ben")
        account("uc", "15550188", "Cid")
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .apply { selectedCountry = krewCountries.first { it.iso2 == "US" } }

    /** Signs [id] in on this device (as the OTP screen leaves it) and launches MainActivity. */
    fun launchAs(id: String): MainActivity {
        session.token = "t$id"
        return launch()
    }

    fun <T : View> MainActivity.view(tag: String): T? = root.findViewWithTag(tag)
}
