package com.quanoro.nativeapp

import android.os.Looper
import android.view.View
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.quanoro.stub.KrewStub
import com.quanoro.stub.StubAccount
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the screen tests share: stand-in accounts (token "t" + id), signing one in, launching MainActivity, waiting on the main looper and running a worker. */
object KrewTestSupport {
    /**
     * Builds a new KrewSession on every read. Values set through one read must be visible through
     * the next, so they live in the app's storage and not in this object.
     */
    val session: KrewSession get() = KrewSession(RuntimeEnvironment.getApplication())

    /** Runs the main looper until [done] holds (fails after 15 s naming [what]). */
    fun until(what: String, done: () -> Boolean) {
        // The timeout is checked only between polls, so a [done] that blocks is never cut short.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // The 20 ms sleep gives network and socket threads time to post their results before
            // the next idle.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /** Runs [block] off the main thread while this (main) thread keeps the main looper going. */
    @OptIn(DelicateCoroutinesApi::class)
    fun <T> pumping(block: suspend () -> T): T {
        // The block runs on IO because this thread is the main looper. A block waiting on
        // main-thread work would deadlock if it ran here.
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // The job has already completed; runBlocking only unwraps its result or rethrows its
        // exception.
        return runBlocking { job.await() }
    }

    /** What WorkManager hands a worker it runs, for running one directly. */
    fun workerParameters(id: UUID = UUID.randomUUID(), input: Data = Data.EMPTY): WorkerParameters {
        // Same-thread executor: whatever the worker schedules runs inline.
        val executor = Executor { it.run() }
        // Each progress or foreground update gets a new future that has already completed.
        val done = { SettableFuture.create<Void>().apply { set(null) } }
        return WorkerParameters(id, input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor, WorkManagerTaskExecutor(executor),
            WorkerFactory.getDefaultWorkerFactory(), ProgressUpdater { _, _, _ -> done() }, ForegroundUpdater { _, _, _ -> done() })
    }

    fun account(id: String, phone: String, name: String): StubAccount =
        StubAccount(id, phone).apply { this.name = name; tokens += "t$id" }.also { KrewStub.accounts[id] = it }

    /** The stand-in started and emptied, with Ann (ua), Ben (ub) and Cid (uc). */
    fun annBenAndCid() {
        // reset runs before the accounts are added, so each test starts from these three accounts
        // only.
        KrewStub.start().reset()
        account("ua", "15550100", "Ann")
        account("ub", "15550199", "Ben")
        account("uc", "15550188", "Cid")
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .apply { selectedCountry = krewCountries.first { it.iso2 == "US" } }

    /** Signs [id] in on this device (as the OTP screen leaves it) and launches MainActivity. */
    fun launchAs(id: String): MainActivity {
        // Stored before launch because the activity reads the session while it starts.
        session.token = "t$id"
        return launch()
    }

    /**
     * Searches only under root; views in dialogs live in their own windows.
     */
    fun <T : View> MainActivity.view(tag: String): T? = root.findViewWithTag(tag)
}
