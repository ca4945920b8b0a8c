/*
 * Keeps the story list held in KrewApi's cache in step with device uploads and server events, and
 * notifies registered listeners on the main thread after each change. A story created on the
 * device is saved as a local row with an upload status, then handed to StoryUploadQueue. The
 * queue's callbacks (markUploading, updateUploadProgress, markUploaded, markFailed) move that row
 * through its states. reconcileUploadedStory swaps the local row for the server's version. Server
 * stories arriving through saveServerStory are first checked against pending local rows and merged
 * into one when it fits, and owner ids are normalized before any comparison.
 */
package com.quanoro.nativeapp

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The stories themselves live in api's cache; this class keeps only the listener set and a
 * main-thread handler.
 */
class StoryRepository(private val api: KrewApi) {
    /**
     * Listeners can be added or removed while emit iterates over them; the same lambda instance
     * added twice is kept once.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Re-read from api on each access, so a read after save within the same method already sees
     * the saved row.
     */
    val storiesSnapshot: List<KrewStory>
        get() = api.cachedStories()

    fun addListener(listener: () -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: () -> Unit) {
        listeners -= listener
    }

    /**
     * Returns the local row at once, before the upload has run; the "local-story-" prefix of the
     * default id is what reconcileUploadedStory uses to keep local ids out of serverStoryId.
     */
    fun createLocalStory(
        localStoryId: String = "local-story-${UUID.randomUUID()}",
        title: String,
        mediaFile: File?,
        mime: String,
        mediaType: String?,
        visibilityType: String,
        audienceUserIds: List<String>,
        color: String
    ): KrewStory {
        val startedAt = System.currentTimeMillis()
        Log.d("KrewStoryUpload", "tapCreate t=$startedAt")
        val me = api.cachedAccountProfile()
        val now = System.currentTimeMillis()
        val localPath = mediaFile?.absolutePath
        // Only images get a thumbnail path: mediaType null with mime "image/png" keeps the file
        // path, while "video/mp4" gives null.
        val localThumbnailPath = localPath?.takeIf { mediaType == "image" || mime.startsWith("image/", ignoreCase = true) }
        // When mediaType is null it is taken from the mime prefix: "video/mp4" gives "video",
        // "audio/mpeg" gives null; expiresAtMs is 24 h = 86,400,000 ms after creation.
        val story = KrewStory(
            id = localStoryId,
            userId = normalizeOwnerId(me?.id ?: "me"),
            userName = me?.name ?: "You",
            userAvatar = me?.avatar ?: "K",
            userProfileId = api.activeProfileId(),
            title = title,
            mediaUrl = localPath?.let { File(it).toURI().toString() },
            mediaType = mediaType ?: mime.substringBefore('/').takeIf { it == "image" || it == "video" },
            color = color,
            expiresIn = "Uploading",
            visibilityType = visibilityType,
            audienceUserIds = audienceUserIds,
            localStoryId = localStoryId,
            localMediaPath = localPath,
            localThumbnailPath = localThumbnailPath,
            uploadStatus = "local_uploading",
            uploadProgress = 0,
            createdAtMs = now,
            expiresAtMs = now + 24 * 60 * 60 * 1000L
        )
        Log.d("KrewStoryUpload", "createLocalStart userId=${story.userId} localStoryId=$localStoryId localPath=$localPath exists=${localPath != null && File(localPath).exists()}")
        val insertStartedAt = System.currentTimeMillis()
        // The row must exist before enqueueing, because the queue's callbacks look it up by
        // localStoryId and do nothing when it is missing.
        save(story)
        Log.d("KrewStoryUpload", "localStoryInserted ms=${System.currentTimeMillis() - insertStartedAt} totalMs=${System.currentTimeMillis() - startedAt}")
        Log.d("KrewStoryTrace", "savedLocalStory localStoryId=$localStoryId dbId=${story.id} localPath=$localPath exists=${localPath != null && File(localPath).exists()} uploadStatus=${story.uploadStatus}")
        StoryUploadQueue.enqueue(
            api,
            this,
            StoryUploadQueue.Request(localStoryId, title, localPath, mime, visibilityType, audienceUserIds, color)
        )
        return story
    }

    /**
     * Re-enqueues every row still in "local_uploading" or "uploading", for example after the
     * process restarts.
     */
    fun resumePendingUploads() {
        storiesSnapshot
            .filter { it.uploadStatus in setOf("local_uploading", "uploading") }
            .forEach { story ->
                val localStoryId = story.localStoryId ?: story.id
                val localPath = story.localMediaPath
                // Stories without media are resumed as-is; only a missing or empty media file fails the upload.
                if (!localPath.isNullOrBlank() && File(localPath).let { !it.exists() || it.length() <= 0L }) {
                    markFailed(localStoryId, "Selected story media is no longer available")
                    return@forEach
                }
                Log.d("KrewStoryUpload", "resumePending localStoryId=$localStoryId status=${story.uploadStatus}")
                // The mime is rebuilt from mediaType alone: "video" becomes "video/mp4" and
                // anything else, null included, becomes "image/jpeg".
                StoryUploadQueue.enqueue(
                    api,
                    this,
                    StoryUploadQueue.Request(
                        localStoryId,
                        story.title,
                        localPath,
                        if (story.mediaType == "video") "video/mp4" else "image/jpeg",
                        story.visibilityType,
                        story.audienceUserIds,
                        story.color
                    )
                )
            }
    }

    /**
     * Resets the row to "uploading" at 0% and clears the failure reason before enqueueing, so
     * listeners see the retry start at once.
     */
    fun retry(story: KrewStory) {
        val localStoryId = story.localStoryId ?: story.id
        save(
            story.copy(
                uploadStatus = "uploading",
                uploadProgress = 0,
                failedReason = null,
                expiresIn = "Uploading",
                localStoryId = localStoryId
            )
        )
        StoryUploadQueue.enqueue(
            api,
            this,
            StoryUploadQueue.Request(
                localStoryId,
                story.title,
                story.localMediaPath,
                if (story.mediaType == "video") "video/mp4" else "image/jpeg",
                story.visibilityType,
                story.audienceUserIds,
                story.color
            )
        )
    }

    /**
     * A matching pending local row absorbs the server story through reconciliation instead of a
     * second row being saved.
     */
    fun saveServerStory(story: KrewStory) {
        findLikelyLocalMatch(story)?.let { local ->
            Log.d("KrewStory", "realtime/API story merge localStoryId=${local.localStoryId ?: local.id} serverStoryId=${story.serverStoryId ?: story.id} reason=fallback")
            reconcileUploadedStory(local.localStoryId ?: local.id, story)
            return
        }
        val withOwner = story.copy(
            userId = normalizeOwnerId(story.userId),
            uploadStatus = story.uploadStatus.ifBlank { "active" }
        )
        Log.d("KrewStory", "savedRealtimeStory storyId=${withOwner.id} userId=${withOwner.userId}")
        save(withOwner)
    }

    /**
     * The lookup is only for the log line; the cache removal and emit happen even when no story
     * matches.
     */
    fun removeStory(storyId: String) {
        val story = find(storyId)
        Log.d("KrewStory", "deletedRealtimeStory storyId=$storyId userId=${story?.userId.orEmpty()}")
        api.removeCachedStory(storyId)
        emit()
    }

    fun restoreStory(story: KrewStory) {
        api.restoreCachedStory(story)
        emit()
    }

    /**
     * Returns null without saving when no row matches by any of the three ids; a non-blank userId
     * overrides the stored owner.
     */
    fun markSeen(storyId: String, userId: String? = null): KrewStory? {
        val current = find(storyId) ?: return null
        val rawOwnerId = userId?.takeIf { it.isNotBlank() } ?: current.userId
        val normalizedOwnerId = normalizeOwnerId(rawOwnerId)
        val updated = current.copy(userId = normalizedOwnerId, seen = true)
        Log.d("KrewStorySeen", "markLocal storyId=$storyId userId=$normalizedOwnerId")
        save(updated)
        // ownerStories and allSeen only feed the log and do not change what is saved or returned;
        // status names are compared in lower case.
        val ownerStories = storiesSnapshot.filter { story ->
            normalizeOwnerId(story.userId) == normalizedOwnerId &&
                story.uploadStatus.lowercase() !in setOf("failed", "deleted", "expired")
        }
        val allSeen = ownerStories.all { story ->
            story.seen || story.id == updated.id || story.serverStoryId == updated.id || story.localStoryId == updated.id
        }
        Log.d("KrewStorySeen", "allSeenForUser=$allSeen userId=$normalizedOwnerId")
        return updated
    }

    fun markUploading(localStoryId: String) {
        find(localStoryId)?.let {
            // Progress 5 is the first visible step once the queue starts; nothing happens if the
            // row has been removed.
            save(it.copy(expiresIn = "Uploading", uploadStatus = "uploading", uploadProgress = 5, failedReason = null))
        }
    }

    fun updateUploadProgress(localStoryId: String, progress: Int, bytesSent: Long, totalBytes: Long) {
        // 0 and 100 are kept for the start/failed and reconciled states, so reported progress is
        // clamped: 150 becomes 99 and 0 becomes 1.
        val progressPercent = progress.coerceIn(1, 99)
        find(localStoryId)?.let { story ->
            if (story.uploadStatus in setOf("local_uploading", "uploading") && progressPercent > story.uploadProgress) {
                save(story.copy(expiresIn = "Uploading", uploadStatus = "uploading", uploadProgress = progressPercent, failedReason = null))
                Log.d("KrewStoryTrace", "uploadProgress localStoryId=$localStoryId percent=$progressPercent bytesSent=$bytesSent totalBytes=$totalBytes")
            }
        }
    }

    fun markUploaded(localStoryId: String, serverStory: KrewStory?) {
        reconcileUploadedStory(localStoryId, serverStory)
    }

    /**
     * Merges the server story into the local row: local paths, creation time and profile are kept
     * where the server lacks them, and the status becomes "active" at 100%.
     */
    fun reconcileUploadedStory(localStoryId: String, serverStory: KrewStory?) {
        val local = find(localStoryId)
        // With no server story, the local row itself is promoted to active; with neither,
        // markFailed finds no row and nothing is saved.
        val server = serverStory ?: local
        if (server == null) {
            markFailed(localStoryId, "Server did not return story")
            return
        }
        val before = storiesSnapshot.size
        Log.d("KrewStory", "before reconcile ${storyDebugList()}")
        val serverId = server.serverStoryId ?: server.id
        // Example: local "local-story-abc" and server "s42" give id "s42", serverStoryId "s42",
        // and removedLocalRow true; promoting the local row alone keeps id "local-story-abc" with
        // serverStoryId null.
        val resolvedServerId = serverId.takeIf { it.isNotBlank() && it != localStoryId } ?: localStoryId
        val item = server.copy(
            id = resolvedServerId,
            localStoryId = local?.localStoryId ?: localStoryId,
            serverStoryId = (server.serverStoryId ?: server.id).takeIf { it.isNotBlank() && !it.startsWith("local-story-") },
            localMediaPath = local?.localMediaPath ?: server.localMediaPath,
            localThumbnailPath = local?.localThumbnailPath ?: server.localThumbnailPath,
            remoteMediaUrl = server.remoteMediaUrl ?: server.mediaUrl,
            mediaType = server.mediaType ?: local?.mediaType,
            userId = server.userId.ifBlank { local?.userId.orEmpty() }.let(::normalizeOwnerId),
            uploadStatus = "active",
            uploadProgress = 100,
            failedReason = null,
            expiresIn = server.expiresIn.takeIf { it.isNotBlank() && it != "Uploading" && it != "Upload failed" } ?: "Story",
            createdAtMs = server.createdAtMs.takeIf { it > 0L } ?: local?.createdAtMs ?: 0L,
            userProfileId = server.userProfileId ?: local?.userProfileId ?: api.activeProfileId()
        )
        api.replaceLocalStoryWithServerStory(localStoryId, item)
        // This path writes through replaceLocalStoryWithServerStory rather than save, so it emits
        // on its own.
        emit()
        val removedLocalRow = localStoryId != item.id
        Log.d(
            "KrewStoryUpload",
            "success localStoryId=${item.localStoryId} serverStoryId=${item.serverStoryId} preservedLocalPath=${!item.localMediaPath.isNullOrBlank()} removedLocalRow=$removedLocalRow before=$before after=${storiesSnapshot.size} status=${item.uploadStatus} afterList=${storyDebugList()}"
        )
        Log.d("KrewStoryTrace", "uploadSuccess localStoryId=${item.localStoryId} serverStoryId=${item.serverStoryId} preservedLocalPath=${item.localMediaPath} exists=${item.localMediaPath != null && File(item.localMediaPath).exists()}")
    }

    fun markFailed(localStoryId: String, reason: String) {
        // No-op when the row is gone, so a failure reported after removal does not bring it back.
        find(localStoryId)?.let {
            save(it.copy(uploadStatus = "failed", uploadProgress = 0, expiresIn = "Upload failed", failedReason = reason))
        }
    }

    /**
     * Returns the first row in snapshot order whose id, localStoryId or serverStoryId equals
     * storyId.
     */
    private fun find(storyId: String): KrewStory? =
        storiesSnapshot.firstOrNull { it.id == storyId || it.localStoryId == storyId || it.serverStoryId == storyId }

    // Finds a pending local story (or this server story's own reconciled row) from the same owner, of a compatible media type, created within ten minutes of the server story.
    private fun findLikelyLocalMatch(server: KrewStory): KrewStory? {
        val ownerId = normalizeOwnerId(server.userId)
        // A server story with no creation time is treated as created now; a local row with no time
        // is compared with serverTime itself, a difference of 0, so it always passes the
        // ten-minute check.
        val serverTime = server.createdAtMs.takeIf { it > 0L } ?: System.currentTimeMillis()
        return storiesSnapshot.firstOrNull { story ->
            story.localStoryId != null &&
                story.uploadStatus in setOf("local_uploading", "uploading", "active") &&
                (story.serverStoryId == null || story.serverStoryId == (server.serverStoryId ?: server.id)) &&
                normalizeOwnerId(story.userId) == ownerId &&
                (story.mediaType.isNullOrBlank() || server.mediaType.isNullOrBlank() || story.mediaType == server.mediaType) &&
                Math.abs((story.createdAtMs.takeIf { it > 0L } ?: serverTime) - serverTime) <= 10 * 60 * 1000L
        }
    }

    // Numeric ids (with or without a "u"/"U" prefix) become "u<digits>"; blank ids become "me".
    private fun normalizeOwnerId(raw: String): String {
        val value = raw.trim()
        if (value.isBlank() || value == "me") return value.ifBlank { "me" }
        // "U123" becomes "u123", "uU5" becomes "u5", and "uabc" is returned unchanged because
        // "abc" is not all digits.
        val unsigned = value.removePrefix("u").removePrefix("U")
        return if (unsigned.all { it.isDigit() }) "u$unsigned" else value
    }

    /**
     * Every status change except remove, restore and reconcile goes through here, so each one
     * persists and then notifies.
     */
    private fun save(story: KrewStory) {
        Log.d("KrewStory", "saved storyId=${story.id} userId=${story.userId} status=${story.uploadStatus}")
        api.saveCachedStory(story)
        emit()
    }

    private fun storyDebugList(): String =
        storiesSnapshot.joinToString(prefix = "[", postfix = "]") { story ->
            "${story.id}:${story.localStoryId}:${story.serverStoryId}:${story.uploadStatus}"
        }

    private fun emit() {
        // Posting to the main looper runs listeners on the main thread whatever thread called;
        // they get no arguments and must re-read storiesSnapshot.
        mainHandler.post { listeners.forEach { it() } }
    }
}
