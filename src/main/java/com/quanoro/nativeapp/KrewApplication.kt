/*
 * Application entry point that gives WorkManager Hilt's worker factory and sets up incoming-call
 * state. It queues message recovery at startup and again whenever a default network becomes
 * available, then schedules sync off the main thread.
 */
package com.quanoro.nativeapp

import android.net.ConnectivityManager
import android.net.Network
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.quanoro.nativeapp.architecture.sync.SyncScheduler
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

@HiltAndroidApp
class KrewApplication : Hilt_KrewApplication(), Configuration.Provider {
    @Inject lateinit var syncScheduler: SyncScheduler
    @Inject lateinit var workerFactory: HiltWorkerFactory

    override fun onCreate() {
        super.onCreate()
        KrewIncomingCallState.initialize(this)
        KrewMessageRecoveryWorker.enqueue(this)
        // This callback is never unregistered in the code shown, so each time a network becomes
        // available another recovery run is queued.
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                KrewMessageRecoveryWorker.enqueue(this@KrewApplication)
            }
        })
        // Scheduling runs on a daemon thread so that onCreate returns without waiting for it.
        Thread({ syncScheduler.schedule() }, "KrewSyncSchedule").apply { isDaemon = true; start() }
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().setWorkerFactory(workerFactory).build()
}
