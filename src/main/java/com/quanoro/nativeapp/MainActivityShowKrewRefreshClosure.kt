/*
 * Handles a pull-to-refresh on Krew. It reloads social data, stores it in memory and re-renders
 * the Krew content only if Krew is still the current tab, and shows a toast on a non-auth failure.
 * Contact sync is requested after both success and failure.
 */
package com.quanoro.nativeapp

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.coroutines.CoroutineScope

/**
 * The finally block stops the refresh spinner even when a step throws or the coroutine is
 * cancelled.
 */
internal class MainActivityShowKrewRefreshClosure(private val activity: MainActivity, private val refreshKrew: SwipeRefreshLayout) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) { try {
    val result = activity.api.loadSocial(); if (result.isSuccess) { activity.updateMemorySocial(result.getOrThrow()); if (activity.currentTab == "Krew") activity.krewContentRender?.invoke() }
    val error = result.exceptionOrNull(); if (error != null && !activity.handleAuthFailure(error)) activity.toast("Could not refresh Krew. Please try again.")
    activity.requestContactSyncWithDisclosure()
} finally { refreshKrew.isRefreshing = false } } }
