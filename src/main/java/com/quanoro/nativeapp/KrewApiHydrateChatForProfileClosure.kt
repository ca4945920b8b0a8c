/*
 * Fetches one chat from the server for a profile, merges any locally cached messages into it,
 * saves it to that profile's store, and puts it first in the profile's cached social JSON. It then
 * parses and returns the chat. Calling invoke wraps every failure, including a missing chat, in a
 * failed Result.
 */
package com.quanoro.nativeapp

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal class KrewApiHydrateChatForProfileClosure(
    private val chatId: String,
    private val profileId: String,
    private val api: KrewApi,
) : suspend (CoroutineScope) -> Result<KrewChat> {
    override suspend operator fun invoke(scope: CoroutineScope): Result<KrewChat> = runCatching { hydrateChatInternal() }

    private fun hydrateChatInternal(): KrewChat = run {
        Log.d("KrewPush", "hydrateStart chatId=$chatId receiverProfileId=$profileId")
        // A reply without a "chat" object throws here, before anything is saved locally.
        val remote = api.getForProfile("/chats/$chatId", profileId).optJSONObject("chat")
            ?: error("Chat not found")
        val store = api.localStoreForProfile(profileId)
        val cachedChat = store.loadChatJson(chatId)
        if (cachedChat != null) {
            // This runs before saveChat, so whatever the merge does to remote is in place when it
            // is stored.
            api.mergeCachedChatMessages(remote, cachedChat)
        }
        store.saveChat(remote)

        val cachedSocialJson = api.session.cachedSocialJsonForProfile(profileId)
        // With no cached social JSON for the profile, an empty object is used, so the chats array
        // ends up holding only this chat.
        val cachedSocial = if (cachedSocialJson != null) JSONObject(cachedSocialJson) else JSONObject()
        val cachedChats = cachedSocial.optJSONArray("chats") ?: JSONArray()
        // The hydrated chat goes first; any older cached copy of it is dropped.
        cachedSocial.put("chats", JSONArray().apply {
            put(remote)
            repeat(cachedChats.length()) { index ->
                cachedChats.optJSONObject(index)?.takeUnless { chat -> chat.optString("id") == chatId }?.let(::put)
            }
        })
        api.session.setCachedSocialJsonForProfile(profileId, cachedSocial.toString())

        val hydratedChat = api.chatFromJson(remote)
        Log.d("KrewPush", "hydrateSuccess chatId=$chatId messages=${hydratedChat.messages.size}")
        Log.d("KrewProfileScope", "saveIncoming profileId=$profileId chatId=$chatId")
        hydratedChat
    }
}
