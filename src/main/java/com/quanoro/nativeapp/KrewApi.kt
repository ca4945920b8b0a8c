/*
 * Client for the app's HTTP JSON API, plus the per-profile local cache that mirrors it. Every call
 * is built by request, which adds the bearer token, the profile header and Accept. It then runs
 * through execute, which works synchronously and turns a 401, a 5xx or another failure into an
 * exception. Suspend wrappers move the work to Dispatchers.IO and wrap it in Result. Data the app
 * keeps is written to the session's cached JSON strings and to a KrewLocalStore chosen per profile
 * id. The FromJson functions map server JSON with camelCase or snake_case keys into models, and
 * Gson turns models back into JSON for storage.
 */
package com.quanoro.nativeapp

import com.google.gson.Gson
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the token and active profile id from session on every request, so session changes apply to
 * the next call.
 */
class KrewApi(val session: KrewSession) {
    /**
     * Thrown by execute only for HTTP 401, so callers can tell an expired sign-in from other
     * failures.
     */
    class AuthExpiredException(message: String) : Exception(message)
    /**
     * Target URL, storage path and extra headers for uploading to a presigned URL.
     */
    data class PresignedUpload(val url: String, val path: String, val headers: Map<String, String>)
    data class LiveLocationStartResult(val message: KrewMessage, val sessionId: String)
    data class MoveChatProfileResult(val chat: KrewChat?, val sourceProfileId: String?, val targetProfileId: String?, val moveClientId: String?)
    data class StoryReplyResult(val message: KrewMessage)
    /**
     * resendAfterSeconds defaults to 30 when the server omits it.
     */
    data class OtpSent(val phone: String, val dialCode: String, val resendAfterSeconds: Int)
    data class OtpVerified(val isNewUser: Boolean, val requiresName: Boolean)

    /**
     * Shared client with a 20 s connect timeout and a 60 s read timeout; public, so it can serve
     * other requests.
     */
    val client: OkHttpClient = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    private val gson = Gson()
    /**
     * One store per profile id, with null mapped to the empty key; every access synchronizes on
     * this map.
     */
    private val stores = mutableMapOf<String, KrewLocalStore>()
    /**
     * Resolved on each access, so changing session.activeProfileId switches stores without a new
     * KrewApi.
     */
    val localStore: KrewLocalStore get() = localStoreForProfile(session.activeProfileId)

    fun localStoreForProfile(profileId: String?): KrewLocalStore = synchronized(stores) {
        /**
         * A store is created once per key and reused; a blank id opens the store with a null
         * profile.
         */
        stores.getOrPut(profileId.orEmpty()) { KrewLocalStore(session.appContext, profileId?.takeIf { it.isNotBlank() }) }
    }

    /**
     * The ForProfile variants send the given profile id in place of the active one.
     */
    fun get(path: String): JSONObject = execute(request(path, null).get().build())
    fun getForProfile(path: String, profileId: String): JSONObject = execute(request(path, profileId).get().build())
    fun post(path: String, body: JSONObject): JSONObject = execute(request(path, null).post(body.toString().toRequestBody(JSON)).build())
    fun postForProfile(path: String, body: JSONObject, profileId: String): JSONObject =
        execute(request(path, profileId).post(body.toString().toRequestBody(JSON)).build())

    fun multipartPost(
        path: String,
        fields: Map<String, String>,
        fileField: String,
        file: File,
        mime: String?,
        onUploadProgress: ((Int, Long, Long) -> Unit)? = null,
        profileId: String? = null,
    ): JSONObject {
        // A null or unrecognised mime leaves the file part without a content type.
        val fileBody = file.asRequestBody(mime?.toMediaTypeOrNull())
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (name, value) -> addFormDataPart(name, value) }
            // With a progress callback the file body is wrapped to report upload progress;
            // otherwise the plain body is sent.
            addFormDataPart(fileField, file.name, onUploadProgress?.let { KrewApiMultipartPostProgressBody(fileBody, file, it) } ?: fileBody)
        }.build()
        return execute(request(path, profileId).post(body).build())
    }

    /**
     * Paths are appended to BuildConfig.API_URL by plain concatenation, such as "/profiles".
     */
    private fun request(path: String, profileId: String?) = Request.Builder().url(BuildConfig.API_URL + path).apply {
        // A null or blank token sends no Authorization header.
        session.token?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") }
        (profileId ?: session.activeProfileId)?.takeIf { it.isNotBlank() }?.let { header("X-Krew-Profile-Id", it) }
        // A blank or absent profile id, given or active, sends no profile header.
        header("Accept", "application/json")
    }

    /**
     * Blocks the calling thread, so callers reach it through Dispatchers.IO. use closes the
     * response afterwards.
     */
    private fun execute(request: Request): JSONObject = client.newCall(request).execute().use { response ->
        val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
        // The error text comes from "message", else "error", whatever the status.
        val message = nullableString(json, "message", "error")
        // Checks run in order: 401 throws AuthExpiredException, 5xx throws IOException, any other
        // non-2xx throws IllegalStateException through error. A body that is not JSON parses as
        // empty, so only the fallback text appears.
        if (response.code == 401) throw AuthExpiredException(message ?: "Please sign in again.")
        if (response.code >= 500) throw java.io.IOException(message ?: "Server unavailable (${response.code})")
        if (!response.isSuccessful) error(message ?: "Request failed (${response.code})")
        // Success returns the parsed body, or an empty object when the body was empty or not JSON.
        json
    }

    suspend fun sendOtp(phone: String, dialCode: String): Result<OtpSent> = withContext(Dispatchers.IO) {
        runCatching {
            val json = post("/auth/otp/send", JSONObject().put("phone", phone).put("country_code", dialCode))
            OtpSent(phone, dialCode, json.optInt("resendAfterSeconds", 30))
        }
    }

    suspend fun verifyOtp(phone: String, dialCode: String, otp: String): Result<OtpVerified> = withContext(Dispatchers.IO) {
        runCatching {
            val json = post("/auth/otp/verify", JSONObject().put("phone", phone).put("country_code", dialCode).put("otp", otp))
            // getString throws if the token is absent, before any session field is written.
            session.token = json.getString("token")
            session.cachedAccountJson = json.getJSONObject("user").toString()
            // Profiles are stored as an object with a "profiles" array, the shape cachedProfiles
            // reads back; a missing array stores an empty list.
            session.cachedProfilesJson = JSONObject().put("profiles", json.optJSONArray("profiles") ?: JSONArray()).toString()
            // Either key spelling is accepted; an absent or blank value leaves the active profile
            // null.
            session.activeProfileId = json.nullableString("activeProfileId", "active_profile_id")
            session.requiresNameSetup = json.optBoolean("requiresName")
            OtpVerified(json.optBoolean("isNewUser"), json.optBoolean("requiresName"))
        }
    }

    suspend fun updateAccountName(name: String): Result<KrewAccountProfile> = withContext(Dispatchers.IO) {
        runCatching {
            val user = post("/account/name", JSONObject().put("name", name)).getJSONObject("user")
            session.cachedAccountJson = user.toString()
            session.requiresNameSetup = false
            accountFromJson(user)
        }
    }

    suspend fun registerDeviceToken(token: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Registers this device's push token, tagged with the android platform.
        runCatching { post("/devices/push-token", JSONObject().put("token", token).put("platform", "android")); Unit }
    }

    suspend fun loadProfiles(): Result<List<KrewProfile>> = withContext(Dispatchers.IO) {
        runCatching {
            val json = get("/profiles")
            // The whole response is cached, so cachedProfiles can read the "profiles" array
            // without a network call.
            session.cachedProfilesJson = json.toString()
            json.objects("profiles").map(::profileFromJson)
        }
    }

    suspend fun loadSocial(): Result<KrewSocial> = withContext(Dispatchers.IO) {
        runCatching { socialFromJson(syncSocial(session.activeProfileId)) }
    }

    /**
     * Chats come from the same /social sync, so this call also refreshes the caches.
     */
    suspend fun loadChats(): Result<List<KrewChat>> = loadSocial().map { it.chats }

    suspend fun recoverMessagesForProfile(profileId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // A blank id becomes null, so the sync uses whichever profile is active when the request
        // is built.
        runCatching { syncSocial(profileId.ifBlank { null }); Unit }
    }

    /**
     * Fetches /social for the given profile, or for the active one when the id is null or blank.
     * It stores the result in that profile's local store and the matching session cache, then
     * returns it.
     */
    private fun syncSocial(profileId: String?): JSONObject {
        val json = if (profileId.isNullOrBlank()) get("/social") else getForProfile("/social", profileId)
        localStoreForProfile(profileId).saveSocial(json)
        // With no profile id the payload becomes the general cached social JSON that cachedSocial
        // reads.
        if (profileId.isNullOrBlank()) session.cachedSocialJson = json.toString() else session.setCachedSocialJsonForProfile(profileId, json.toString())
        return json
    }

    suspend fun sendMessage(chatId: String, text: String, replyToId: String? = null, clientMsgId: String? = null, forwarded: Boolean = false): Result<KrewMessage> =
        withContext(Dispatchers.IO, KrewApiSendMessageClosure(text, forwarded, replyToId, clientMsgId, this, chatId))

    suspend fun sendMediaMessage(
        chatId: String,
        text: String,
        type: String,
        mediaPath: String,
        mime: String,
        replyToId: String? = null,
        thumbnailPath: String? = null,
        clientMessageId: String? = null,
        profileId: String? = null,
        viewOnce: Boolean = false,
    ): Result<KrewMessage> = withContext(
        Dispatchers.IO,
        KrewApiSendMediaMessageClosure(text, type, mediaPath, mime, thumbnailPath.orEmpty(), viewOnce, replyToId, clientMessageId, profileId, this, chatId),
    )

    suspend fun sendMediaFileMessage(
        chatId: String,
        text: String,
        type: String,
        mediaFile: File,
        mime: String,
        replyToId: String?,
        clientMessageId: String?,
        profileId: String?,
        onUploadProgress: (Int, Long, Long) -> Unit,
        viewOnce: Boolean = false,
    ): Result<KrewMessage> = withContext(
        Dispatchers.IO,
        KrewApiSendMediaFileMessageClosure(text, type, mime, viewOnce, replyToId, clientMessageId, this, chatId, mediaFile, onUploadProgress, profileId),
    )

    suspend fun reactToMessage(chatId: String, messageId: String, emoji: String, profileId: String? = null): Result<KrewMessage> =
        withContext(Dispatchers.IO, KrewApiReactToMessageClosure(emoji, profileId, this, chatId, messageId))

    /**
     * A null profileId sends the edit as the active profile, through postMaybeForProfile.
     */
    suspend fun editMessage(chatId: String, messageId: String, text: String, profileId: String? = null): Result<KrewMessage> =
        withContext(Dispatchers.IO) { runCatching { parseMessage(postMaybeForProfile("/chats/$chatId/messages/$messageId/edit", JSONObject().put("text", text), profileId)) } }

    suspend fun deleteMessage(chatId: String, messageId: String, scope: String, profileId: String? = null): Result<Unit> =
        withContext(Dispatchers.IO) { runCatching { postMaybeForProfile("/chats/$chatId/messages/$messageId/delete", JSONObject().put("scope", scope), profileId); Unit } }

    /**
     * Uses postForProfile when an id is given, otherwise the active-profile post.
     */
    private fun postMaybeForProfile(path: String, body: JSONObject, profileId: String?) = profileId?.let { postForProfile(path, body, it) } ?: post(path, body)

    suspend fun markChatRead(chatId: String): Result<Unit> = withContext(Dispatchers.IO, KrewApiMarkChatReadClosure(chatId, this))

    suspend fun startChat(userId: String? = null, phone: String? = null, dialCode: String? = null, self: Boolean = false): Result<KrewChat> =
        withContext(Dispatchers.IO, KrewApiStartChatClosure(userId, phone, dialCode, self, this))

    suspend fun hydrateChatForProfile(chatId: String, profileId: String): Result<KrewChat> =
        withContext(Dispatchers.IO, KrewApiHydrateChatForProfileClosure(chatId, profileId, this))

    suspend fun moveChatProfile(chatId: String, profileId: String, mainPasscode: String?, moveClientId: String?): Result<MoveChatProfileResult> =
        withContext(Dispatchers.IO, KrewApiMoveChatProfileClosure(profileId, mainPasscode, moveClientId, this, chatId))

    suspend fun setChatDisappearing(chatId: String, seconds: Int?): Result<Unit> =
        withContext(Dispatchers.IO, KrewApiSetChatDisappearingClosure(seconds, this, chatId))

    suspend fun setChatTheme(
        chatId: String,
        color: String?,
        incomingBubble: String?,
        outgoingBubble: String?,
        imagePath: String? = null,
        removeImage: Boolean = false,
        reset: Boolean = false,
    ): Result<KrewChatTheme> = withContext(
        Dispatchers.IO,
        KrewApiSetChatThemeClosure(reset, color, incomingBubble, outgoingBubble, imagePath, removeImage, this, chatId),
    )

    suspend fun sendCurrentLocation(chatId: String, local: KrewMessage): Result<KrewMessage> =
        withContext(Dispatchers.IO, KrewApiSendCurrentLocationClosure(chatId, local, this))

    suspend fun startLiveLocation(chatId: String, local: KrewMessage, durationMinutes: Int): Result<LiveLocationStartResult> =
        withContext(Dispatchers.IO, KrewApiStartLiveLocationClosure(chatId, local, durationMinutes, this))

    suspend fun updateLiveLocation(sessionId: String, latitude: Double, longitude: Double, accuracyMeters: Float): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { post("/live-location/$sessionId/update", JSONObject().put("latitude", latitude).put("longitude", longitude).put("accuracyMeters", accuracyMeters)); Unit }
    }

    suspend fun stopLiveLocation(sessionId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { post("/live-location/$sessionId/stop", JSONObject()); Unit }
    }

    suspend fun presignMediaUpload(name: String, mime: String, type: String, directory: String = "messages", profileId: String? = null): Result<PresignedUpload> =
        withContext(Dispatchers.IO, KrewApiPresignMediaUploadClosure(name, mime, type, directory, profileId, this))

    suspend fun uploadPresignedFile(upload: PresignedUpload, file: File, mime: String, onUploadProgress: ((Int, Long, Long) -> Unit)? = null): Result<Unit> =
        withContext(Dispatchers.IO, KrewApiUploadPresignedFileClosure(upload, mime, this, file, onUploadProgress))

    suspend fun uploadPresigned(upload: PresignedUpload, bytes: ByteArray, mime: String): Result<Unit> =
        withContext(Dispatchers.IO, KrewApiUploadPresignedClosure(upload, bytes, mime, this))

    suspend fun searchMusicTracks(provider: String, query: String): Result<List<KrewMusicCatalogTrack>> =
        withContext(Dispatchers.IO, KrewApiSearchMusicTracksClosure(provider, this, query))

    suspend fun setCatalogProfileMusic(track: KrewMusicCatalogTrack, startPositionMs: Int): Result<KrewProfileMusic?> =
        withContext(Dispatchers.IO, KrewApiSetCatalogProfileMusicClosure(track, startPositionMs, this))

    suspend fun updateProfileMusic(audio: File, title: String, artist: String?, previewSeconds: Int): Result<KrewProfileMusic> =
        withContext(Dispatchers.IO, KrewApiUpdateProfileMusicClosure(title, previewSeconds, artist, this, audio))

    suspend fun updateProfilePrivacy(values: Map<String, String>): Result<Unit> =
        withContext(Dispatchers.IO, KrewApiUpdateProfilePrivacyClosure(values, this))

    suspend fun updateProfileSpace(profileId: String, name: String?, avatarFile: File?, mime: String?): Result<KrewProfile> =
        withContext(Dispatchers.IO, KrewApiUpdateProfileSpaceClosure(avatarFile, this, profileId, name, mime))

    suspend fun updateCircle(
        circleId: String,
        name: String,
        description: String,
        memberIds: List<String>?,
        adminIds: List<String>?,
        imageFile: File?,
        mime: String?,
    ): Result<KrewCircle> = withContext(
        Dispatchers.IO,
        KrewApiUpdateCircleClosure(imageFile, name, description, memberIds, adminIds, this, circleId, mime),
    )

    /**
     * Unlike most calls here, failures are not wrapped in Result; they reach the caller as
     * exceptions.
     */
    suspend fun replyToStory(chatId: String, storyId: String, text: String, clientMessageId: String): StoryReplyResult = withContext(Dispatchers.IO) {
        val body = JSONObject().put("chatId", chatId).put("text", text).put("client_message_id", clientMessageId)
        StoryReplyResult(messageFromJson(post("/stories/$storyId/reply", body).getJSONObject("message")))
    }

    suspend fun createStory(
        title: String,
        file: File?,
        mime: String,
        visibilityType: String,
        audienceUserIds: List<String>,
        color: String,
        onUploadProgress: (Int, Long, Long) -> Unit,
    ): Result<KrewStory?> = withContext(Dispatchers.IO) {
        // Audience ids go as a JSON array string in both the multipart and the JSON form.
        runCatching {
            val fields = mapOf(
                "title" to title,
                "visibility_type" to visibilityType,
                "audience_user_ids" to JSONArray(audienceUserIds).toString(),
                "color" to color,
                "media_mime" to mime,
            )
            // Without a file the same fields are posted as a JSON body.
            val json = if (file != null) multipartPost("/stories", fields, "media", file, mime, onUploadProgress) else post("/stories", JSONObject(fields))
            // A response without "story" gives a successful null.
            json.optJSONObject("story")?.let(::storyFromJson)
        }
    }

    // region chats tab
    /** Deletes the chat from this account's list (the server hides its messages for us) and from the local cache. */
    suspend fun deleteChat(chatId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // The local copy is removed only after post succeeds, since post throws on any failure.
        runCatching { post("/chats/$chatId/delete", JSONObject()); localStore.removeChats(setOf(chatId)) }
    }

    suspend fun setChatPinned(chatId: String, pinned: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val json = post("/chats/$chatId/pin", JSONObject().put("pinned", pinned))
            // Only an already cached chat is updated, with the server's pinned flag and pin order;
            // a null pinOrder removes the key, as JSONObject.put does with null.
            localStore.loadChatJson(chatId)?.let { localStore.saveChat(it.put("pinned", json.optBoolean("pinned")).put("pinOrder", json.opt("pinOrder"))) }
            Unit
        }
    }

    /** The account's profiles, once the server accepted [code] as the main passcode. */
    suspend fun verifyMainPasscode(code: String): Result<List<KrewProfile>> = withContext(Dispatchers.IO) {
        runCatching { post("/profiles/main-passcode/verify", JSONObject().put("passcode", code)).objects("profiles").map(::profileFromJson) }
    }

    /**
     * Each chat is converted through Gson and saved in that profile's store.
     */
    fun upsertCachedChatsForProfile(profileId: String, chats: List<KrewChat>) = chats.forEach { localStoreForProfile(profileId).saveChat(chatToJson(it)) }
    fun markMovedChatConfirmed(profileId: String, chat: KrewChat) = localStoreForProfile(profileId).saveChat(chatToJson(chat))
    fun removeMovedChatPending(profileId: String, chatId: String) = localStoreForProfile(profileId).removeChats(setOf(chatId))
    fun removeCachedChatsFromProfile(profileId: String, ids: Set<String>) = localStoreForProfile(profileId).removeChats(ids)
    // endregion chats tab

    // region chat screen and extras
    /** The chat as the server has it now, stored over the local copy (local-only messages stay); returns the merged local copy. */
    suspend fun loadChat(chatId: String): Result<KrewChat> = withContext(Dispatchers.IO) {
        runCatching {
            // The server's chat is saved first and then read back, so the result is the stored
            // copy; a chat that cannot be read back fails with "Chat not found".
            localStore.saveChat(get("/chats/$chatId").getJSONObject("chat"))
            cachedChat(chatId) ?: error("Chat not found")
        }
    }

    fun updateCachedChatLastMessage(chatId: String, text: String, messages: List<KrewMessage>, unread: Int) {
        val chat = localStore.loadChatJson(chatId) ?: return
        // Ids starting with "local-" are left out, so unsent placeholders never enter the cache;
        // ids [m1, local-7] store only m1.
        val sent = messages.filterNot { it.id.startsWith("local-") }.map(::messageToJson)
        localStore.saveChat(chat.put("lastMessage", text).put("unread", unread).put("messages", JSONArray(sent)))
    }
    suspend fun clearChat(chatId: String): Result<Unit> = withContext(Dispatchers.IO) { runCatching { post("/chats/$chatId/clear", JSONObject()); Unit } }
    fun clearCachedChat(chatId: String) = localStore.clearChatMessages(chatId)
    suspend fun blockUser(userId: String): Result<Unit> = withContext(Dispatchers.IO) { runCatching { post("/users/$userId/block", JSONObject()); Unit } }
    // endregion chat screen and extras

    // region stories and circles
    private suspend fun <T> io(block: () -> T): Result<T> = withContext(Dispatchers.IO) { runCatching(block) }

    suspend fun viewStory(id: String): Result<Unit> = io { post("/stories/$id/view", JSONObject()); Unit }
    suspend fun deleteStory(id: String): Result<Unit> = io { post("/stories/$id/delete", JSONObject()); Unit }
    suspend fun loadStory(id: String): Result<KrewStory> = io { storyFromJson(get("/stories/$id").getJSONObject("story")) }

    suspend fun loadCircle(id: String): Result<Pair<KrewCircle, List<KrewPost>>> = io {
        val json = get("/circles/$id")
        // Returns the circle together with its posts from one request.
        circleFromJson(json.getJSONObject("circle")) to json.objects("posts").map(::postFromJson)
    }
    suspend fun toggleCirclePin(id: String): Result<KrewCircle> = io { circleFromJson(post("/circles/$id/pin", JSONObject()).getJSONObject("circle")) }
    suspend fun leaveCircle(id: String): Result<Unit> = io { post("/circles/$id/leave", JSONObject()); Unit }
    suspend fun createPost(caption: String, circleId: String?): Result<KrewPost?> =
        io { post("/posts", JSONObject().put("caption", caption).put("circleId", circleId)).obj("post")?.let(::postFromJson) }
    /**
     * Uploads the media as multipart, with caption, circle id (an empty string when none) and mime
     * as form fields.
     */
    suspend fun createPost(caption: String, circleId: String?, file: File, mime: String, thumbnail: File?): Result<KrewPost?> = io {
        multipartPost("/posts", mapOf("caption" to caption, "circleId" to circleId.orEmpty(), "mime" to mime), "media", file, mime).obj("post")?.let(::postFromJson)
    }
    suspend fun createPostWithMediaPath(caption: String, circleId: String?, mediaPath: String, mime: String, thumbnailPath: String?): Result<KrewPost?> = io {
        // Refers to media already uploaded, by path; null circle or thumbnail values drop their
        // keys, as JSONObject.put does with null.
        val body = JSONObject().put("caption", caption).put("circleId", circleId).put("mediaPath", mediaPath).put("mime", mime).put("thumbnailPath", thumbnailPath)
        post("/posts", body).obj("post")?.let(::postFromJson)
    }
    suspend fun deletePost(id: String): Result<Unit> = io { post("/posts/$id/delete", JSONObject()); Unit }
    suspend fun forwardPostToCircle(postId: String, circleId: String): Result<KrewPost?> =
        io { post("/posts/$postId/forward", JSONObject().put("circleId", circleId)).obj("post")?.let(::postFromJson) }
    suspend fun forwardPostToChat(chatId: String, postId: String, sourceCircleId: String?): Result<KrewMessage> =
        io { parseMessage(post("/posts/$postId/forward", JSONObject().put("chatId", chatId).put("sourceCircleId", sourceCircleId))) }
    suspend fun postComments(postId: String): Result<List<KrewPostComment>> = io { get("/posts/$postId/comments").objects("comments").map(::commentFromJson) }
    suspend fun createPostComment(postId: String, body: String, parentId: String?): Result<List<KrewPostComment>> = io {
        // Returns the whole comment list from the response, not just the new comment.
        post("/posts/$postId/comments", JSONObject().put("body", body).put("parentId", parentId)).objects("comments").map(::commentFromJson)
    }
    suspend fun togglePostCommentLike(postId: String, commentId: String): Result<Unit> = io { post("/posts/$postId/comments/$commentId/like", JSONObject()); Unit }

    /**
     * Replies are parsed recursively with this same function at any depth; a missing like count
     * becomes 0.
     */
    fun commentFromJson(json: JSONObject): KrewPostComment = KrewPostComment(
        id = json.string("id"), postId = json.string("postId", "post_id"), parentId = json.nullableString("parentId", "parent_id"),
        userId = json.string("userId", "user_id"), userName = json.string("userName", "user_name"), userAvatar = json.string("userAvatar", "user_avatar"),
        body = json.string("body"), time = json.string("time"), likeCount = json.int("likeCount", "like_count") ?: 0,
        likedByMe = json.bool("likedByMe", "liked_by_me"), replies = json.objects("replies").map(::commentFromJson),
    )
    // endregion stories and circles

    // region profile and settings
    suspend fun loadSocialProfile(): Result<KrewSocialProfile> = withContext(Dispatchers.IO) {
        runCatching {
            val json = get("/profile").getJSONObject("profile")
            // Missing privacy becomes an empty map; every privacy value is read as a string and
            // every stat as an int.
            val privacy = json.obj("privacy") ?: JSONObject()
            KrewSocialProfile(
                id = json.string("id"), name = json.string("name"), username = json.nullableString("username", "handle"), bio = json.nullableString("bio"),
                avatar = json.string("avatar"),
                mood = json.obj("mood")?.let { KrewMood(it.nullableString("type"), it.nullableString("text"), it.nullableString("emoji"), it.nullableString("expiresAt")) },
                music = json.obj("music")?.let(::musicFromJson), themeId = json.string("themeId"), frameId = json.string("frameId"),
                privacy = privacy.keys().asSequence().associateWith { privacy.optString(it) },
                stats = json.obj("stats")?.let { stats -> stats.keys().asSequence().associateWith { stats.optInt(it) } }.orEmpty(),
            )
        }
    }

    /**
     * Stores the returned "user" in the session cache before mapping it, so cachedAccountProfile
     * matches what was returned.
     */
    private fun saveProfileAccount(json: JSONObject): KrewAccountProfile = json.getJSONObject("user").also { session.cachedAccountJson = it.toString() }.let(::accountFromJson)

    suspend fun updateAccountProfile(name: String, handle: String, bio: String, countryCode: String, avatar: File?, mime: String?): Result<KrewAccountProfile> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Name, handle and bio are trimmed; the country code is sent unchanged.
                val fields = mapOf("name" to name.trim(), "handle" to handle.trim(), "bio" to bio.trim(), "country_code" to countryCode)
                saveProfileAccount(if (avatar != null) multipartPost("/account/profile", fields, "avatar", avatar, mime) else post("/account/profile", JSONObject(fields)))
            }
        }

    suspend fun updatePresencePrivacy(enabled: Boolean): Result<KrewAccountProfile> = withContext(Dispatchers.IO) {
        runCatching { saveProfileAccount(post("/profile/presence", JSONObject().put("showPresence", enabled))) }
    }

    /**
     * A null emoji or duration drops its key from the body.
     */
    suspend fun updateMood(type: String, text: String, emoji: String?, duration: String?): Result<Unit> = profilePost("/profile/mood", JSONObject().put("type", type).put("text", text).put("emoji", emoji).put("duration", duration))

    private suspend fun profilePost(path: String, body: JSONObject): Result<Unit> = withContext(Dispatchers.IO) { runCatching { post(path, body); Unit } }

    suspend fun loadHighlights(profileId: String): Result<List<KrewHighlight>> = withContext(Dispatchers.IO) {
        // A missing story count becomes 0.
        runCatching { get("/profiles/$profileId/highlights").objects("highlights").map { KrewHighlight(it.string("id"), it.string("title"), it.int("storyCount") ?: 0, it.strings("storyIds")) } }
    }
    suspend fun createHighlight(title: String, storyIds: List<String>) = profilePost("/highlights", JSONObject().put("title", title).put("storyIds", JSONArray(storyIds)))
    suspend fun renameHighlight(id: String, title: String) = profilePost("/highlights/$id", JSONObject().put("title", title))
    suspend fun reorderHighlights(ids: List<String>) = profilePost("/highlights/reorder", JSONObject().put("ids", JSONArray(ids)))
    suspend fun deleteHighlight(id: String) = profilePost("/highlights/$id/delete", JSONObject())

    suspend fun loadAchievements(profileId: String): Result<List<KrewAchievement>> = withContext(Dispatchers.IO) {
        runCatching {
            get("/profiles/$profileId/achievements").objects("achievements").map {
                KrewAchievement(it.string("key"), it.string("name"), it.string("description"), it.string("icon"), it.bool("unlocked"), it.bool("pinned"))
            }
        }
    }
    suspend fun pinAchievements(keys: List<String>) = profilePost("/achievements/pin", JSONObject().put("keys", JSONArray(keys)))
    suspend fun loadGameStats(profileId: String): Result<KrewGameStats> = withContext(Dispatchers.IO) {
        runCatching {
            val stats = get("/profiles/$profileId/game-stats").getJSONObject("stats")
            // Every missing stat becomes zero.
            KrewGameStats(stats.int("gamesPlayed") ?: 0, stats.int("gamesWon") ?: 0, stats.int("gamesLost") ?: 0, stats.double("winRate") ?: 0.0, stats.int("bestSnakeScore") ?: 0, stats.int("ticTacToeWins") ?: 0)
        }
    }

    suspend fun setMainPasscode(passcode: String) = profilePost("/profile/main-passcode", JSONObject().put("passcode", passcode))
    suspend fun removeMainPasscode() = profilePost("/profile/main-passcode/remove", JSONObject())

    suspend fun createProfileSpace(name: String, passcode: String, avatar: File?, mime: String?): Result<KrewProfile> = withContext(Dispatchers.IO) {
        runCatching {
            val fields = mapOf("name" to name.trim(), "passcode" to passcode)
            val json = if (avatar != null) multipartPost("/profiles", fields, "avatar", avatar, mime) else post("/profiles", JSONObject(fields))
            // loadProfiles refreshes the cached profile list; its own Result is not inspected, so
            // only the creation decides success.
            profileFromJson(json.getJSONObject("profile")).also { loadProfiles() }
        }
    }

    /** Deletes the space on the server, then its local data on this device. */
    suspend fun deleteProfileSpace(profileId: String, passcode: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            post("/profiles/$profileId/delete", JSONObject().put("passcode", passcode))
            // Local data is cleared only after the server accepted the passcode.
            localStoreForProfile(profileId).clearProfileScopedState()
            session.setCachedSocialJsonForProfile(profileId, null)
            loadProfiles(); Unit
        }
    }

    suspend fun unblockUser(userId: String) = profilePost("/users/$userId/unblock", JSONObject())
    // endregion profile and settings

    // region krew tab and groups
    suspend fun createGroupChat(name: String, memberIds: List<String>, adminIds: List<String>): Result<KrewChat> = saveGroup("/groups", name, memberIds, adminIds)

    suspend fun updateGroupChat(chatId: String, name: String, memberIds: List<String>, adminIds: List<String>): Result<KrewChat> =
        saveGroup("/groups/$chatId", name, memberIds, adminIds)

    /**
     * Create and update share this body; the returned chat is also cached in the active profile's
     * store.
     */
    private suspend fun saveGroup(path: String, name: String, memberIds: List<String>, adminIds: List<String>): Result<KrewChat> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("name", name.trim()).put("memberIds", JSONArray(memberIds)).put("adminIds", JSONArray(adminIds))
            chatFromJson(post(path, body).getJSONObject("chat")).also { localStore.saveChat(chatToJson(it)) }
        }
    }

    /** Leaves the group on the server and forgets it locally (a later sync no longer names it). */
    suspend fun leaveGroupChat(chatId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { post("/groups/$chatId/leave", JSONObject()); localStore.removeChats(setOf(chatId)) }
    }

    /** Which of these phone numbers (as the contacts hold them) belong to people on Krew. */
    suspend fun matchContacts(phones: List<String>): Result<KrewContactMatch> = withContext(Dispatchers.IO) {
        runCatching {
            val json = post("/contacts/match", JSONObject().put("phones", JSONArray(phones)))
            // matched defaults to 0, and scanned to the number of phones sent.
            KrewContactMatch(json.objects("contacts").map(::userFromJson), json.int("matched") ?: 0, json.int("scanned") ?: phones.size)
        }
    }

    suspend fun setCloseFriends(ids: List<String>): Result<List<String>> = withContext(Dispatchers.IO) {
        // Returns the ids the response lists under closeFriendIds, not the ids passed in.
        runCatching { post("/close-friends", JSONObject().put("ids", JSONArray(ids))).strings("closeFriendIds") }
    }
    // endregion krew tab and groups

    // region calls and push
    /** Ends (or declines, or gives up on) the call in [chatId]: the server records it and tells the chat's other members. */
    suspend fun sendCallEnded(chatId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { post("/chats/$chatId/call/end", JSONObject()); Unit }
    }
    // endregion calls and push

    // region play together and ghost chats
    suspend fun inviteGame(chatId: String, type: String): Result<KrewGameSession> = game("/chats/$chatId/games", JSONObject().put("type", type))
    suspend fun loadGame(id: String): Result<KrewGameSession> = withContext(Dispatchers.IO) { runCatching { gameFromJson(get("/games/$id").getJSONObject("game")) } }
    suspend fun makeGameMove(id: String, cell: Int): Result<KrewGameSession> = game("/games/$id/move", JSONObject().put("cell", cell))
    suspend fun respondToGame(id: String, accept: Boolean): Result<KrewGameSession> = game("/games/$id/respond", JSONObject().put("accept", accept))
    suspend fun rematchGame(id: String): Result<KrewGameSession> = game("/games/$id/rematch", JSONObject())

    /** The snake score of this player, with how long the round lasted in seconds. */
    suspend fun submitSnakeScore(id: String, score: Int, durationSeconds: Int): Result<KrewGameSession> =
        game("/games/$id/snake-score", JSONObject().put("score", score).put("durationSeconds", durationSeconds))

    /**
     * Every game action parses the returned "game"; a missing object throws and becomes a failed
     * Result.
     */
    private suspend fun game(path: String, body: JSONObject): Result<KrewGameSession> =
        withContext(Dispatchers.IO) { runCatching { gameFromJson(post(path, body).getJSONObject("game")) } }

    suspend fun startGhostChat(chatId: String, ttlSeconds: Int, requireBiometric: Boolean): Result<KrewGhostSession> = ghost(
        "/chats/$chatId/ghost", JSONObject().put("ttlSeconds", ttlSeconds).put("requireBiometric", requireBiometric),
    )
    suspend fun endGhostChat(ghostId: String): Result<KrewGhostSession> = ghost("/ghost/$ghostId/end", JSONObject())

    /** Posts the change and keeps the cached chat's ghost session in step (none once it ended). */
    private suspend fun ghost(path: String, body: JSONObject): Result<KrewGhostSession> = withContext(Dispatchers.IO) {
        runCatching {
            val json = post(path, body).getJSONObject("ghost")
            val ghost = ghostFromJson(json)
            // Only a cached chat is updated. An active session is stored as returned, and any
            // other status sets the chat's ghost to JSON null.
            localStore.loadChatJson(ghost.chatId)?.let { localStore.saveChat(it.put("ghost", if (ghost.status == "active") json else JSONObject.NULL)) }
            ghost
        }
    }

    suspend fun reportGhostScreenshot(ghostId: String): Result<Unit> =
        withContext(Dispatchers.IO) { runCatching { post("/ghost/$ghostId/screenshot", JSONObject()); Unit } }
    // endregion play together and ghost chats

    fun activeProfileId(): String? = session.activeProfileId
    /**
     * Closes and forgets every store; the next localStore access opens a new one.
     */
    fun closeLocalStores() = synchronized(stores) { stores.values.forEach { it.close() }; stores.clear() }

    /** The last social payload of the active profile (empty before the first load). */
    fun cachedSocial(): KrewSocial = cachedSocialJson()?.let(::socialFromJson) ?: KrewSocial(emptyList(), emptyList(), emptyList(), emptyList())
    /**
     * Cached JSON that cannot be parsed counts as absent.
     */
    private fun cachedSocialJson(): JSONObject? = session.cachedSocialJson?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Recomputes the story rings (hasStory / storySeen) of the cached users and chats from the cached, unexpired stories. */
    fun refreshCachedStoryPresence() {
        val json = cachedSocialJson() ?: return
        val now = System.currentTimeMillis()
        // A story is live when its expiry is 0, missing, or still ahead: with now = 1000, expiries
        // 0 and 1500 are live and 900 is not. Live stories are grouped by owner id.
        val live = json.objects("stories").filter { (it.long("expiresAtMs", "expires_at_ms") ?: 0L).let { end -> end <= 0L || end > now } }
            .groupBy { it.string("userId", "user_id") }
        (json.objects("users") + json.objects("chats").mapNotNull { it.obj("user") }).forEach { user ->
            val stories = live[user.string("id")].orEmpty()
            // hasStory needs at least one live story; storySeen also needs every live story seen,
            // so a user with no live story is never marked seen.
            user.put("hasStory", stories.isNotEmpty()).put("storySeen", stories.isNotEmpty() && stories.all { it.bool("seen") })
        }
        // The user objects were changed inside json, so writing it back saves the new flags.
        session.cachedSocialJson = json.toString()
    }

    fun updateCachedCloseFriends(ids: List<String>) {
        // Starts from an empty object when nothing is cached yet.
        session.cachedSocialJson = (cachedSocialJson() ?: JSONObject()).put("closeFriendIds", JSONArray(ids)).toString()
    }
    fun cachedAccountProfile(): KrewAccountProfile? = session.cachedAccountJson?.let { runCatching { accountFromJson(JSONObject(it)) }.getOrNull() }
    /**
     * A cache that cannot be parsed gives an empty list.
     */
    fun cachedProfiles(): List<KrewProfile> = session.cachedProfilesJson?.let { runCatching { JSONObject(it).objects("profiles").map(::profileFromJson) }.getOrNull() }.orEmpty()
    fun cachedChats(): List<KrewChat> = localStore.loadChatsJson().objects().map(::chatFromJson)
    fun cachedChat(chatId: String): KrewChat? = localStore.loadChatJson(chatId)?.let(::chatFromJson)
    fun cachedChatsForProfile(profileId: String?): List<KrewChat> = localStoreForProfile(profileId).loadChatsJson().objects().map(::chatFromJson)
    fun cachedChatForProfile(profileId: String?, chatId: String): KrewChat? = localStoreForProfile(profileId).loadChatJson(chatId)?.let(::chatFromJson)
    fun cachedMessageCount(chatId: String): Int = localStore.messageCount(chatId)
    fun saveCachedChat(chat: KrewChat) = localStore.saveChat(chatToJson(chat))
    fun removeCachedMessages(chatId: String, ids: Set<String>) = localStore.removeMessages(chatId, ids)
    /**
     * An incoming message adds one unread unless it is our own.
     */
    fun cacheIncomingMessage(chatId: String, message: KrewMessage, lastMessage: String) = cacheMessage(localStore, chatId, message, lastMessage, if (message.fromMe) 0 else 1)
    fun cacheRealtimeMessage(chatId: String, message: KrewMessage, lastMessage: String, unreadDelta: Int) = cacheMessage(localStore, chatId, message, lastMessage, unreadDelta)
    /**
     * Uploaded messages leave the last-message text and the unread count unchanged.
     */
    fun cacheUploadedMessage(profileId: String, chatId: String, message: KrewMessage) = cacheMessage(localStoreForProfile(profileId), chatId, message, null, 0)
    fun cachedStories(): List<KrewStory> = localStore.loadStoriesJson().objects().map(::storyFromJson)
    fun saveCachedStory(story: KrewStory) = localStore.saveStory(JSONObject(gson.toJson(story)))
    fun removeCachedStory(storyId: String) = localStore.removeStory(storyId)
    fun restoreCachedStory(story: KrewStory) = localStore.restoreStory(JSONObject(gson.toJson(story)))

    fun replaceLocalStoryWithServerStory(localStoryId: String, story: KrewStory) {
        // When the ids differ, the row under the local id is deleted before the story is saved
        // under its server id.
        if (localStoryId != story.id) localStore.deleteStoryRowById(localStoryId)
        localStore.saveStory(JSONObject(gson.toJson(story)))
    }

    fun updateCachedChatTheme(chatId: String, theme: KrewChatTheme) {
        val chat = localStore.loadChatJson(chatId) ?: return
        localStore.saveChat(chat.put("theme", JSONObject(gson.toJson(theme))))
    }

    private fun cacheMessage(store: KrewLocalStore, chatId: String, message: KrewMessage, lastMessage: String?, unreadDelta: Int) {
        // With no cached chat, the message goes to saveIncomingMessage instead.
        val chat = store.loadChatJson(chatId) ?: return store.saveIncomingMessage(chatId, messageToJson(message))
        lastMessage?.let { chat.put("lastMessage", it) }
        // The saved chat's "messages" holds just this message; unread moves by unreadDelta, so 2
        // plus 1 gives 3.
        store.saveChat(chat.put("unread", chat.optInt("unread") + unreadDelta).put("messages", JSONArray().put(messageToJson(message))))
    }

    /**
     * Adds to remote's messages each cached message whose id and client id are both unknown to
     * remote, changing remote in place. If remote has id a and client id c1, cached messages a,
     * one with client id c1, and b add only b.
     */
    fun mergeCachedChatMessages(remote: JSONObject, cached: JSONObject) {
        val remoteMessages = remote.optJSONArray("messages") ?: JSONArray()
        val known = remoteMessages.objects().flatMap { listOfNotNull(it.nullableString("id"), it.nullableString("clientMessageId", "client_message_id")) }.toSet()
        cached.objects("messages")
            .filter { it.nullableString("id") !in known && it.nullableString("clientMessageId", "client_message_id") !in known }
            .forEach(remoteMessages::put)
        remote.put("messages", remoteMessages)
    }

    fun chatToJson(chat: KrewChat): JSONObject = JSONObject(gson.toJson(chat))
    private fun messageToJson(message: KrewMessage): JSONObject = JSONObject(gson.toJson(message))

    /**
     * Returns the first key whose value is present and not JSON null, blank or the text "null";
     * numbers and booleans come back as text.
     */
    fun nullableString(json: JSONObject, vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
        json.opt(key)?.takeUnless { it == JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * JvmName avoids a JVM signature clash with the two-argument function above.
     */
    @JvmName("nullableStringOf")
    fun JSONObject.nullableString(vararg keys: String): String? = nullableString(this, *keys)
    private fun JSONObject.string(vararg keys: String): String = nullableString(this, *keys).orEmpty()
    private fun JSONObject.any(vararg keys: String): Any? = keys.firstNotNullOfOrNull { key -> opt(key)?.takeUnless { it == JSONObject.NULL } }
    /**
     * Accepts numbers or numeric strings, so both 12 and "12" give 12; anything else gives null.
     */
    private fun JSONObject.long(vararg keys: String): Long? = (any(*keys) as? Number)?.toLong() ?: nullableString(*keys)?.toLongOrNull()
    /**
     * Values beyond Int range wrap through toInt.
     */
    private fun JSONObject.int(vararg keys: String): Int? = long(*keys)?.toInt()
    private fun JSONObject.double(vararg keys: String): Double? = (any(*keys) as? Number)?.toDouble() ?: nullableString(*keys)?.toDoubleOrNull()
    /**
     * true, non-zero numbers and the strings "true" or "1" count as true; other types or a missing
     * value give default.
     */
    private fun JSONObject.bool(vararg keys: String, default: Boolean = false): Boolean = when (val value = any(*keys)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value == "true" || value == "1"
        else -> default
    }
    private fun JSONObject.obj(vararg keys: String): JSONObject? = any(*keys) as? JSONObject
    private fun JSONObject.objects(vararg keys: String): List<JSONObject> = (any(*keys) as? JSONArray).objects()
    private fun JSONObject.strings(vararg keys: String): List<String> = (any(*keys) as? JSONArray)?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty()
    /**
     * Entries that are not objects are dropped.
     */
    private fun JSONArray?.objects(): List<JSONObject> = this?.let { array -> List(array.length()) { array.optJSONObject(it) }.filterNotNull() }.orEmpty()

    fun socialFromJson(json: JSONObject) = KrewSocial(
        users = json.objects("users").map(::userFromJson),
        circles = json.objects("circles").map(::circleFromJson),
        stories = json.objects("stories").map(::storyFromJson),
        chats = json.objects("chats").map(::chatFromJson),
        posts = json.objects("posts").map(::postFromJson),
        notifications = json.strings("notifications"),
        blockedUsers = json.objects("blockedUsers", "blocked_users").map(::userFromJson),
        closeFriendIds = json.strings("closeFriendIds", "close_friend_ids"),
    )

    /**
     * A missing user becomes an empty user, and unread and the timestamp default to 0. Messages
     * are sorted chronologically, so their stored order does not matter.
     */
    fun chatFromJson(json: JSONObject) = KrewChat(
        id = json.string("id"),
        user = userFromJson(json.obj("user") ?: JSONObject()),
        unread = json.int("unread") ?: 0,
        lastMessage = json.string("lastMessage", "last_message"),
        time = json.string("time"),
        messages = json.objects("messages").map(::messageFromJson).sortedWith(krewMessageChronologicalComparator()),
        latestMessageTimestamp = json.long("latestMessageTimestamp", "latest_message_timestamp") ?: 0L,
        pinned = json.bool("pinned"),
        pinOrder = json.int("pinOrder", "pin_order"),
        isGroup = json.bool("isGroup", "is_group"),
        memberIds = json.strings("memberIds", "member_ids"),
        adminIds = json.strings("adminIds", "admin_ids"),
        canManageGroup = json.bool("canManageGroup", "can_manage_group"),
        disappearSeconds = json.int("disappearSeconds", "disappear_seconds"),
        theme = chatThemeFromJson(json.obj("theme")),
        ghost = json.obj("ghost")?.let(::ghostFromJson),
    )

    fun userFromJson(json: JSONObject) = KrewUser(
        id = json.string("id"),
        name = json.string("name"),
        handle = json.string("handle"),
        avatar = json.string("avatar"),
        online = json.bool("online"),
        hasStory = json.bool("hasStory", "has_story"),
        storySeen = json.bool("storySeen", "story_seen"),
        lastSeen = json.nullableString("lastSeen", "last_seen"),
        showPresence = json.bool("showPresence", "show_presence", default = true),
        accountId = json.nullableString("accountId", "account_id"),
        profileId = json.nullableString("profileId", "profile_id"),
        conversationBoundProfile = json.bool("conversationBoundProfile"),
        boundChatId = json.nullableString("boundChatId", "bound_chat_id"),
        phone = json.nullableString("phone"),
        viewedAt = json.nullableString("viewedAt", "viewed_at"),
        profileMusic = json.obj("profileMusic", "music")?.let(::musicFromJson),
    )

    /**
     * createdAtMs falls back to the current time when missing; type defaults to "text" and status
     * to "sent".
     */
    fun messageFromJson(json: JSONObject) = KrewMessage(
        id = json.string("id"),
        fromMe = json.bool("fromMe", "from_me", "isMine"),
        text = json.string("text"),
        time = json.string("time"),
        createdAtMs = json.long("createdAtMs", "created_at_ms") ?: System.currentTimeMillis(),
        messageExpiresAtMs = json.long("messageExpiresAtMs", "message_expires_at_ms") ?: 0L,
        type = json.nullableString("type") ?: "text",
        edited = json.bool("edited"),
        forwarded = json.bool("forwarded"),
        mediaUrl = json.nullableString("mediaUrl", "media_url"),
        thumbnailUrl = json.nullableString("thumbnailUrl", "thumbnail_url"),
        fileName = json.nullableString("fileName", "file_name"),
        mimeType = json.nullableString("mimeType", "mime_type", "media_mime"),
        replyTo = json.obj("replyTo", "reply_to")?.let { reply ->
            KrewReply(
                id = reply.string("id"),
                fromMe = reply.bool("fromMe", "from_me"),
                text = reply.string("text"),
                type = reply.nullableString("type") ?: "text",
                mediaUrl = reply.nullableString("mediaUrl", "media_url"),
                thumbnailUrl = reply.nullableString("thumbnailUrl", "thumbnail_url"),
                feedMediaUrl = reply.nullableString("feedMediaUrl"),
                feedMediaType = reply.nullableString("feedMediaType"),
                feedTitle = reply.nullableString("feedTitle"),
                fileName = reply.nullableString("fileName", "file_name"),
                mimeType = reply.nullableString("mimeType", "mime_type"),
                senderName = reply.nullableString("senderName", "sender_name"),
            )
        },
        status = json.nullableString("status") ?: "sent",
        feedPostId = json.nullableString("feedPostId"),
        feedCircleId = json.nullableString("feedCircleId"),
        feedTitle = json.nullableString("feedTitle"),
        feedCaption = json.nullableString("feedCaption"),
        feedMediaUrl = json.nullableString("feedMediaUrl"),
        feedMediaType = json.nullableString("feedMediaType"),
        reaction = json.nullableString("reaction"),
        clientMessageId = json.nullableString("clientMessageId", "client_message_id"),
        reactions = json.objects("reactions").map {
            KrewMessageReaction(it.string("id"), it.string("emoji"), it.string("userId", "user_id"), it.string("userName", "user_name"), it.string("userAvatar", "user_avatar"), it.string("time"))
        },
        deliveredByCount = json.int("deliveredByCount") ?: 0,
        readByCount = json.int("readByCount") ?: 0,
        readByTotal = json.int("readByTotal") ?: 0,
        readBy = readsFromJson(json.optJSONArray("readBy")),
        senderId = json.nullableString("senderId", "sender_id"),
        senderName = json.nullableString("senderName", "sender_name"),
        senderAvatar = json.nullableString("senderAvatar", "sender_avatar"),
        storyReply = json.obj("storyReply", "story_reply")?.let { reply ->
            KrewStoryReplyPreview(
                storyId = reply.string("storyId", "story_id"),
                storyOwnerUserId = reply.nullableString("storyOwnerUserId", "story_owner_user_id"),
                storyOwnerProfileId = reply.nullableString("storyOwnerProfileId", "story_owner_profile_id"),
                storyMediaType = reply.nullableString("storyMediaType", "story_media_type"),
                storyMediaUrl = reply.nullableString("storyMediaUrl", "story_media_url"),
                storyThumbnailUrl = reply.nullableString("storyThumbnailUrl", "story_thumbnail_url"),
                storyLocalThumbnailPath = reply.nullableString("storyLocalThumbnailPath"),
                storyLocalMediaPath = reply.nullableString("storyLocalMediaPath"),
                storyCaption = reply.string("storyCaption", "story_caption"),
                available = reply.bool("available", "storyExists", default = true),
            )
        },
        locationMode = json.nullableString("locationMode", "location_mode"),
        latitude = json.double("latitude"),
        longitude = json.double("longitude"),
        locationAccuracyMeters = json.double("locationAccuracyMeters", "location_accuracy_meters", "accuracyMeters")?.toFloat(),
        locationAddress = json.nullableString("locationAddress", "location_address"),
        locationName = json.nullableString("locationName", "location_name"),
        liveLocationStatus = json.nullableString("liveLocationStatus", "live_location_status"),
        liveLocationSessionId = json.nullableString("liveLocationSessionId", "live_location_session_id", "sessionId"),
        liveLocationExpiresAtMs = json.long("liveLocationExpiresAtMs", "live_location_expires_at_ms", "expiresAtMs"),
        liveLocationEndedAtMs = json.long("liveLocationEndedAtMs", "live_location_ended_at_ms", "endedAtMs"),
        liveLocationLastUpdatedAtMs = json.long("liveLocationLastUpdatedAtMs", "live_location_last_updated_at_ms", "lastUpdatedAtMs"),
        game = json.obj("game")?.let(::gameFromJson),
        ghost = json.obj("ghost")?.let(::ghostFromJson),
        viewOnce = json.bool("viewOnce", "view_once"),
        viewOnceOpened = json.bool("viewOnceOpened", "view_once_opened"),
        copyAllowed = json.bool("copyAllowed", "copy_allowed", default = true),
    )

    /**
     * Accepts the message wrapped in "message" or at the top level.
     */
    fun parseMessage(json: JSONObject): KrewMessage = messageFromJson(json.obj("message") ?: json)

    fun readsFromJson(array: JSONArray?): List<KrewMessageRead> = array.objects().map {
        KrewMessageRead(it.string("userId", "user_id"), it.string("userName", "user_name"), it.string("userAvatar", "user_avatar"), it.string("time"))
    }

    /**
     * Accepts null and then returns a theme whose fields are all null.
     */
    fun chatThemeFromJson(json: JSONObject?) = KrewChatTheme(
        color = json?.nullableString("color"),
        imageUrl = json?.nullableString("imageUrl", "image_url"),
        incomingBubble = json?.nullableString("incomingBubble", "incoming_bubble"),
        outgoingBubble = json?.nullableString("outgoingBubble", "outgoing_bubble"),
    )

    fun ghostFromJson(json: JSONObject) = KrewGhostSession(
        id = json.string("id"),
        chatId = json.string("chatId", "chat_id"),
        status = json.string("status"),
        ttlSeconds = json.int("ttlSeconds", "ttl_seconds") ?: 0,
        requireBiometric = json.bool("requireBiometric", "require_biometric"),
    )

    /**
     * Board cells keep their positions, and JSON null cells become empty strings: ["X", null, "O"]
     * gives ["X", "", "O"].
     */
    fun gameFromJson(json: JSONObject) = KrewGameSession(
        id = json.string("id"),
        gameType = json.string("gameType", "game_type"),
        chatId = json.string("chatId", "chat_id"),
        status = json.string("status"),
        board = (json.optJSONArray("board")).let { board -> List(board?.length() ?: 0) { board!!.opt(it).takeUnless { v -> v == JSONObject.NULL }?.toString().orEmpty() } },
        turnUserId = json.nullableString("turnUserId", "turn_user_id"),
        players = json.objects("players").map {
            KrewGamePlayer(it.string("userId", "user_id"), it.nullableString("profileId"), it.nullableString("position"), it.int("score"), it.int("durationSeconds"), it.string("status"))
        },
        winnerUserId = json.nullableString("winnerUserId", "winner_user_id"),
        expiresAt = json.nullableString("expiresAt", "expires_at"),
    )

    /**
     * url falls back to previewUrl, previewSeconds defaults to 30, and source to "upload".
     */
    fun musicFromJson(json: JSONObject) = KrewProfileMusic(
        title = json.string("title"),
        artist = json.nullableString("artist"),
        url = json.string("url", "previewUrl"),
        coverUrl = json.nullableString("coverUrl", "cover_url"),
        startPositionMs = json.int("startPositionMs") ?: 0,
        previewSeconds = json.int("previewSeconds") ?: 30,
        source = json.nullableString("source") ?: "upload",
        spotifyId = json.nullableString("spotifyId"),
        spotifyUri = json.nullableString("spotifyUri"),
        spotifyUrl = json.nullableString("spotifyUrl"),
        providerId = json.nullableString("providerId"),
        providerUrl = json.nullableString("providerUrl"),
        expiresAt = json.nullableString("expiresAt", "expires_at"),
    )

    fun circleFromJson(json: JSONObject) = KrewCircle(
        id = json.string("id"),
        name = json.string("name"),
        description = json.string("description"),
        emoji = json.string("emoji"),
        imageUrl = json.nullableString("imageUrl", "image_url"),
        pinned = json.bool("pinned"),
        memberCount = json.int("memberCount", "member_count") ?: 0,
        unseenPostCount = json.int("unseenPostCount", "unseen_post_count") ?: 0,
        ownerId = json.nullableString("ownerId", "owner_id"),
        memberIds = json.strings("memberIds", "member_ids"),
        adminIds = json.strings("adminIds", "admin_ids"),
        canEdit = json.bool("canEdit", "can_edit"),
        canManageMembers = json.bool("canManageMembers", "can_manage_members"),
    )

    fun postFromJson(json: JSONObject) = KrewPost(
        id = json.string("id"),
        userId = json.string("userId", "user_id"),
        userName = json.string("userName", "user_name"),
        userAvatar = json.string("userAvatar", "user_avatar"),
        circleId = json.nullableString("circleId", "circle_id"),
        caption = json.string("caption"),
        mediaUrl = json.nullableString("mediaUrl", "media_url"),
        thumbnailUrl = json.nullableString("thumbnailUrl", "thumbnail_url"),
        mediaType = json.nullableString("mediaType", "media_type"),
        likeCount = json.int("likeCount", "like_count") ?: 0,
        commentCount = json.int("commentCount", "comment_count") ?: 0,
        likedByMe = json.bool("likedByMe", "liked_by_me"),
        canDelete = json.bool("canDelete", "can_delete"),
        time = json.string("time"),
    )

    /**
     * A missing upload status counts as active with progress 100, and a missing colour as
     * "#37686B".
     */
    fun storyFromJson(json: JSONObject) = KrewStory(
        id = json.string("id"),
        userId = json.string("userId", "user_id"),
        userName = json.string("userName", "user_name"),
        userAvatar = json.string("userAvatar", "user_avatar"),
        userProfileId = json.nullableString("userProfileId", "user_profile_id"),
        title = json.string("title"),
        mediaUrl = json.nullableString("mediaUrl", "media_url"),
        color = json.nullableString("color") ?: "#37686B",
        seen = json.bool("seen"),
        views = json.int("views") ?: 0,
        viewers = json.objects("viewers").map(::userFromJson),
        canViewers = json.bool("canViewers", "can_viewers"),
        expiresIn = json.string("expiresIn", "expires_in"),
        visibilityType = json.nullableString("visibilityType", "visibility_type") ?: "all_friends",
        audienceUserIds = json.strings("audienceUserIds", "audience_user_ids"),
        localStoryId = json.nullableString("localStoryId", "local_story_id"),
        serverStoryId = json.nullableString("serverStoryId", "server_story_id"),
        localMediaPath = json.nullableString("localMediaPath"),
        localThumbnailPath = json.nullableString("localThumbnailPath"),
        remoteMediaUrl = json.nullableString("remoteMediaUrl"),
        thumbnailUrl = json.nullableString("thumbnailUrl", "thumbnail_url"),
        mediaType = json.nullableString("mediaType", "media_type"),
        uploadStatus = json.nullableString("uploadStatus", "upload_status") ?: "active",
        uploadProgress = json.int("uploadProgress") ?: 100,
        createdAtMs = json.long("createdAtMs", "created_at_ms") ?: 0L,
        expiresAtMs = json.long("expiresAtMs", "expires_at_ms") ?: 0L,
        failedReason = json.nullableString("failedReason"),
    )

    fun profileFromJson(json: JSONObject) = KrewProfile(
        id = json.string("id"),
        name = json.string("name"),
        avatar = json.string("avatar"),
        type = json.string("type"),
        hasPasscode = json.bool("hasPasscode", "has_passcode"),
        isDefault = json.bool("isDefault", "is_default"),
    )

    fun accountFromJson(json: JSONObject) = KrewAccountProfile(
        id = json.string("id"),
        name = json.string("name"),
        handle = json.string("handle"),
        bio = json.string("bio"),
        avatar = json.string("avatar"),
        phone = json.string("phone"),
        countryCode = json.string("countryCode", "country_code"),
        showPresence = json.bool("showPresence", "show_presence", default = true),
    )

    private companion object {
        // Content type of every JSON body sent by post.
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
