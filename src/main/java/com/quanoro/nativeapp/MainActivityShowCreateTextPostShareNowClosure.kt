/*
 * Runs the share action of the create-post screen as a suspend block. It first copies any selected
 * attachment to a local file on the IO dispatcher. A story is then recorded locally and the block
 * returns. A post with media into a circle is shown at once as a pending entry, then its media is
 * uploaded through presigned URLs before the post is created. State is shared through the
 * AtomicReferences passed in and through the activity's circle post cache. Every failure path
 * clears the sharing flag, re-enables and re-tints the share button and hides the progress bar.
 */
package com.quanoro.nativeapp

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements the suspend (CoroutineScope) -> Unit function type so an instance can be handed
 * straight to a coroutine builder; the AtomicReferences are read when invoke runs, so it sees the
 * latest media, visibility, colour and thumbnail chosen on screen.
 */
internal class MainActivityShowCreateTextPostShareNowClosure(
    private val selectedMedia: AtomicReference<MainActivity.NativeAttachment?>,
    private val isStory: Boolean,
    private val sharing: AtomicReference<Boolean?>,
    private val shareTop: ImageView,
    private val activity: MainActivity,
    private val shareProgress: ProgressBar,
    private val caption: EditText,
    private val storyVisibility: AtomicReference<String?>,
    private val storyAudience: Set<String>,
    private val storyBgColor: AtomicReference<String?>,
    private val circleId: String?,
    private val selectedVideoThumbnailFile: AtomicReference<File?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val attachment = selectedMedia.get()
        // Only stories get this id; it is passed to the copy step and later unwrapped with
        // requireNotNull, which cannot fail because both uses sit behind isStory.
        val localStoryId = if (isStory) "local-story-${UUID.randomUUID()}" else null
        val copyResult =
            runCatching {
                if (attachment == null) {
                    null
                } else {
                    // The copy closure runs as the withContext block on Dispatchers.IO; execution
                    // then resumes on the caller's dispatcher, which the view updates below rely
                    // on.
                    withContext(
                        Dispatchers.IO,
                        MainActivityShowCreateTextPostShareNowCopyMediaClosure(isStory, activity, attachment, localStoryId)
                    )
                }
            }
        // A thrown copy error lands here and ends the share; the UI is put back into its ready
        // state so the user can try again.
        if (copyResult.isFailure) {
            val copyError = copyResult.exceptionOrNull()
            android.util.Log.e("KrewStoryTrace", "copyFailed reason=${copyError?.message}", copyError)
            sharing.set(false)
            shareTop.isEnabled = true
            shareTop.setColorFilter(activity.brandPrimary)
            shareProgress.visibility = View.GONE
            activity.toast(copyError?.message ?: "Could not save selected media")
            return
        }
        val localMediaFile = copyResult.getOrNull()
        var localPendingPost: KrewPost? = null

        if (isStory) {
            // A story with an attachment needs a copied file that exists and is non-empty; a
            // text-only story (attachment null) passes with a null media file.
            if (
                attachment != null &&
                    !(localMediaFile?.exists() == true && localMediaFile.length() > 0L)
            ) {
                sharing.set(false)
                shareTop.isEnabled = true
                shareTop.setColorFilter(activity.brandPrimary)
                shareProgress.visibility = View.GONE
                activity.toast("Could not save selected story media")
                return
            }
            val currentUserId = activity.api.cachedAccountProfile()?.id
            android.util.Log.d(
                "KrewStoryTrace",
                "createLocalStart userId=${currentUserId.orEmpty()} localPath=${localMediaFile?.absolutePath} exists=${localMediaFile?.exists() == true}"
            )
            // Missing settings fall back to the fixed defaults shown: "image/jpeg" mime,
            // "all_friends" visibility and the hex colour.
            val createdStory =
                activity.storyRepository.createLocalStory(
                    localStoryId = requireNotNull(localStoryId),
                    title = caption.text.toString(),
                    mediaFile = localMediaFile,
                    mime = attachment?.mime ?: "image/jpeg",
                    mediaType = attachment?.type,
                    visibilityType = storyVisibility.get() ?: "all_friends",
                    audienceUserIds = storyAudience.toList(),
                    color = storyBgColor.get() ?: "#37686B"
                )
            // The in-memory social state is rebuilt from the cached social data, then checked for
            // the new story by id or localStoryId; the outcome is only logged.
            activity.updateMemorySocial(activity.api.cachedSocial())
            val injectedStory =
                activity.fastSocialSnapshot().stories.any { item ->
                    item.id == createdStory.id || item.localStoryId == createdStory.localStoryId
                }
            android.util.Log.d(
                "KrewStoryTrace",
                "insertedMemory localStoryId=${createdStory.localStoryId ?: createdStory.id} memoryStoriesCount=${activity.fastSocialSnapshot().stories.size} inserted=$injectedStory"
            )
            activity.onStoryStateChanged("local_story_created")
            android.util.Log.d(
                "KrewStory",
                "shareLocal storyId=${createdStory.id} localMediaPath=${createdStory.localMediaPath} exists=${createdStory.localMediaPath?.let { File(it).exists() }}"
            )
            activity.toast("Story uploading")
            activity.showUpdates(refreshAfterPosting = false)
            // The story path stops here: no server call is made in this block and the sharing flag
            // is left as it was.
            return
        } else if (
            circleId != null &&
                attachment != null &&
                localMediaFile?.exists() == true &&
                localMediaFile.length() > 0L
        ) {
            // This optimistic branch runs only for a circle post with an attachment whose copied
            // file exists and is non-empty; it leaves localPendingPost non-null, which changes how
            // success and failure are handled below.
            val localPostId = "local-post-${UUID.randomUUID()}"
            // Either signal marks a video, e.g. type "image" with mime "video/mp4" still gives
            // "video"; anything else is treated as an image.
            val mediaType =
                if (attachment.type == "video" || attachment.mime?.startsWith("video/") == true) {
                    "video"
                } else {
                    "image"
                }
            val currentUser = activity.currentSelfUser()
            // The pending post reuses one generated id for id, localPostId and clientPostId, and
            // points its media at the local file so it can render before the upload finishes.
            localPendingPost =
                KrewPost(
                    id = localPostId,
                    localPostId = localPostId,
                    clientPostId = localPostId,
                    userId = currentUser?.id ?: activity.localCallerId(),
                    userName = currentUser?.name ?: "You",
                    userAvatar = currentUser?.avatar ?: (activity.api.cachedAccountProfile()?.avatar ?: "K"),
                    circleId = circleId,
                    caption = caption.text.toString(),
                    mediaUrl = Uri.fromFile(localMediaFile).toString(),
                    thumbnailUrl = selectedVideoThumbnailFile.get()?.let { Uri.fromFile(it).toString() },
                    localMediaPath = localMediaFile.absolutePath,
                    localThumbnailPath = selectedVideoThumbnailFile.get()?.absolutePath,
                    mediaType = mediaType,
                    uploadStatus = "local_uploading",
                    uploadProgress = 1,
                    likeCount = 0,
                    commentCount = 0,
                    likedByMe = false,
                    time = "now"
                )
            android.util.Log.d(
                "KrewFeedPost",
                "createLocal postId=$localPostId circleId=$circleId localMediaPath=${localMediaFile.absolutePath} exists=${localMediaFile.exists()} size=${localMediaFile.length()}"
            )
            activity.insertLocalCirclePost(circleId, localPendingPost)
            // The return target is cleared as the screen switches to the circle feed that now
            // shows the pending post.
            activity.createPostReturnCircleId = null
            activity.toast("Post uploading")
            activity.showCircleDetail(circleId)
        }
        // Without both a file and an attachment a plain createPost is sent; otherwise the media
        // upload chain runs, and any exception in it becomes a failed Result through getOrElse.
        val result =
            if (localMediaFile == null || attachment == null) {
                activity.api.createPost(caption.text.toString(), circleId)
            } else runCatching {
                val isVideoPost =
                    attachment.type == "video" || attachment.mime?.startsWith("video/") == true
                val mediaType = if (isVideoPost) "video" else "image"
                val uploadMime = activity.normalizedPostMime(attachment.mime, mediaType)
                // Videos prefer the thumbnail picked on screen and otherwise generate one from the
                // local file; images upload no thumbnail.
                val overlayThumbnailPath = if (mediaType == "video") selectedVideoThumbnailFile.get() ?: activity.createVideoThumbnailFile(Uri.fromFile(localMediaFile)) else null
                val thumbnailPath =
                    overlayThumbnailPath?.let {
                        // The thumbnail is uploaded first so its server path can be given to
                        // createPostWithMediaPath; each getOrThrow turns a failed Result into an
                        // exception that aborts the chain.
                        val thumbnailUpload = activity.api.presignMediaUpload(it.name, "image/jpeg", "image", "posts").getOrThrow()
                        activity.api.uploadPresignedFile(thumbnailUpload, it, "image/jpeg").getOrThrow()
                        android.util.Log.d("KrewFeedVideo", "thumbnailUploaded postId=draft")
                        thumbnailUpload.path
                    }
                val upload = activity.api.presignMediaUpload(localMediaFile.name, uploadMime, mediaType, "posts").getOrThrow()
                activity.api.uploadPresignedFile(upload, localMediaFile, uploadMime).getOrThrow()
                val createdPost = activity.api.createPostWithMediaPath(caption.text.toString(), circleId, upload.path, uploadMime, thumbnailPath).getOrThrow()
                // The created post is accepted only when the server returned a non-blank media
                // URL.
                if (createdPost?.mediaUrl?.isNotBlank() == true) {
                    Result.success(createdPost)
                } else {
                    // No media URL on the created post: delete it and post the file directly instead
                    createdPost?.id?.let { runCatching { activity.api.deletePost(it).getOrThrow() } }
                    activity.api.createPost(caption.text.toString(), circleId, localMediaFile, uploadMime, overlayThumbnailPath)
                }
            }.getOrElse { Result.failure(it) }
        // The confirmed post is the server post, patched with the local file when it has no media
        // URL. If the server returned null and this is a circle post, a local post is built
        // instead. Otherwise it stays null.
        result.onSuccess { post ->
            val confirmedPost =
                if (!isStory && post != null && post.mediaUrl.isNullOrBlank() && localMediaFile != null) {
                    post.copy(
                        mediaUrl = Uri.fromFile(localMediaFile).toString(),
                        localMediaPath = localMediaFile.absolutePath,
                        mediaType = attachment?.type ?: post.mediaType
                    )
                } else post ?: if (!isStory && circleId != null) {
                    val currentUser = activity.currentSelfUser()
                    KrewPost(
                        id = "local-post-${System.currentTimeMillis()}",
                        userId = currentUser?.id ?: activity.localCallerId(),
                        userName = currentUser?.name ?: "You",
                        userAvatar = currentUser?.avatar ?: (activity.api.cachedAccountProfile()?.avatar ?: "K"),
                        circleId = circleId,
                        caption = caption.text.toString(),
                        mediaUrl = localMediaFile?.let { Uri.fromFile(it).toString() },
                        thumbnailUrl = selectedVideoThumbnailFile.get()?.let { Uri.fromFile(it).toString() },
                        localMediaPath = localMediaFile?.absolutePath,
                        localThumbnailPath = selectedVideoThumbnailFile.get()?.absolutePath,
                        mediaType = attachment?.type,
                        likeCount = 0,
                        commentCount = 0,
                        likedByMe = false,
                        time = "now"
                    )
                } else {
                    null
                }
            if (!isStory && circleId != null && confirmedPost != null) {
                // With a pending post the activity swaps it for the confirmed one; otherwise the
                // confirmed post is put first in the cache and any cached entry with the same id
                // is dropped to avoid a duplicate.
                localPendingPost?.let { activity.handlePostUploadSuccess(circleId, it, confirmedPost) }
                    ?: run {
                        activity.circlePostCache[circleId] = listOf(confirmedPost) + activity.circlePostCache[circleId].orEmpty().filterNot { it.id == confirmedPost.id }
                    }
            }
            // The toast and navigation happen only when no pending post was shown, because the
            // optimistic branch already toasted and opened the circle.
            if (circleId != null && localPendingPost == null) {
                activity.toast("Post shared")
                android.util.Log.d("KrewCircleFeed", "postSuccessReturn circleId=$circleId")
                activity.createPostReturnCircleId = null
                activity.showCircleDetail(circleId)
            }
            // The social refresh is launched as its own coroutine in the activity's lifecycle
            // scope, so this block does not wait for it.
            activity.lifecycleScope.launch(block = MainActivityShowCreateTextPostShareNowRefreshSocialClosure(activity))
        }.onFailure { error ->
            if (activity.handleAuthFailure(error)) return
            localPendingPost?.let { failedPost ->
                val cacheKey = failedPost.circleId.orEmpty()
                // The cached entry whose id or localPostId matches the pending post is marked
                // "failed" with progress 0; other entries are kept unchanged.
                activity.circlePostCache[cacheKey] = activity.circlePostCache[cacheKey].orEmpty().map { it.takeIf { cached -> cached.id == failedPost.id || cached.localPostId == failedPost.localPostId }?.copy(uploadStatus = "failed", uploadProgress = 0) ?: it }
                // The feed is redrawn only when that circle's feed is the screen currently shown.
                if (activity.activeCircleFeedId == failedPost.circleId && activity.currentCircleScreen == "circle_feed") activity.showCircleDetail(failedPost.circleId.orEmpty())
            }
            sharing.set(false)
            shareTop.isEnabled = true
            shareTop.setColorFilter(activity.brandPrimary)
            shareProgress.visibility = View.GONE
            activity.toast(error.message ?: "Could not share")
        }
    }
}
