package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the cache version read when the snapshot was built, so a snapshot superseded by a newer
 * version is dropped rather than cached.
 */
internal class MainActivityApplyCloseFriendsLocalSnapshotClosure(
    private val cacheVersion: Int,
    private val activity: MainActivity,
    private val normalized: List<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only apply the snapshot if no newer cache version was started meanwhile.
        if (cacheVersion == activity.closeFriendsCacheVersion) {
            activity.api.updateCachedCloseFriends(normalized)
        }
    }
}
