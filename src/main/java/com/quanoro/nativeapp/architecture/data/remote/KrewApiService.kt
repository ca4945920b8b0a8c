/*
 * Declares the Retrofit suspend endpoints for the social feed and chats, each decoded into a DTO
 * or an untyped map. Every call takes an optional profileId header. When it is null, Retrofit
 * leaves the header out and AuthInterceptor supplies the session's profile id. A non-null value is
 * kept as given, so it overrides the session.
 */
package com.quanoro.nativeapp.architecture.data.remote

import com.quanoro.nativeapp.architecture.data.remote.dto.ChatEnvelope
import com.quanoro.nativeapp.architecture.data.remote.dto.MessageEnvelope
import com.quanoro.nativeapp.architecture.data.remote.dto.MessagesEnvelope
import com.quanoro.nativeapp.architecture.data.remote.dto.SendMessageRequest
import com.quanoro.nativeapp.architecture.data.remote.dto.SocialResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface KrewApiService {
    /**
     * cacheControl travels as a request header when non-null and is omitted otherwise.
     */
    @GET("social")
    suspend fun social(@Header("X-Krew-Profile-Id") profileId: String? = null, @Header("Cache-Control") cacheControl: String? = null): SocialResponse

    @GET("chats/{chatId}")
    suspend fun chat(
        @Path("chatId") chatId: String,
        @Header("X-Krew-Profile-Id") profileId: String? = null
    ): ChatEnvelope

    /**
     * before is left out of the URL when null, while limit is always sent, 50 unless given.
     */
    @GET("chats/{chatId}/messages")
    suspend fun messages(
        @Path("chatId") chatId: String,
        @Query("before") before: Long? = null,
        @Query("limit") limit: Int = 50,
        @Header("X-Krew-Profile-Id") profileId: String? = null
    ): MessagesEnvelope

    /**
     * Returns the stored message wrapped in MessageEnvelope.
     */
    @POST("chats/{chatId}/messages")
    suspend fun sendMessage(
        @Path("chatId") chatId: String,
        @Body request: SendMessageRequest,
        @Header("X-Krew-Profile-Id") profileId: String? = null
    ): MessageEnvelope

    /**
     * The body defaults to an empty map, so callers need pass nothing, and the reply stays an
     * untyped map.
     */
    @POST("chats/{chatId}/read")
    suspend fun markRead(
        @Path("chatId") chatId: String,
        @Body request: Map<String, String> = emptyMap(),
        @Header("X-Krew-Profile-Id") profileId: String? = null
    ): Map<String, Any?>

    /**
     * Both path segments are required; the message id picks which message is marked.
     */
    @POST("chats/{chatId}/messages/{messageId}/delivered")
    suspend fun markDelivered(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body request: Map<String, String> = emptyMap(),
        @Header("X-Krew-Profile-Id") profileId: String? = null
    ): Map<String, Any?>

    /**
     * Unlike the other chat actions, the pin body has no default and must be supplied.
     */
    @PUT("chats/{chatId}/pin")
    suspend fun pin(
        @Path("chatId") chatId: String,
        @Body request: Map<String, Boolean>,
        @Header("X-Krew-Profile-Id") profileId: String? = null
    ): Map<String, Any?>

    /**
     * Deletion goes through POST with an optional empty body rather than a DELETE verb.
     */
    @POST("chats/{chatId}/delete")
    suspend fun deleteChat(
        @Path("chatId") chatId: String,
        @Body request: Map<String, String> = emptyMap(),
        @Header("X-Krew-Profile-Id") profileId: String? = null
    ): Map<String, Any?>
}
