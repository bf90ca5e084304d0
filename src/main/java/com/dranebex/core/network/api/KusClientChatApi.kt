package com.dranebex.core.network.api

import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusAssistantInitNetworkPostBody
import com.dranebex.core.models.chat.KusAssistantMessageNetworkPostBody
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatAttachmentNetworkPostBody
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageNetworkPostBody
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The chat service's REST calls, relative to the host domain's base URL. Every request carries the
 * API key and the tracking token (see the core's interceptors), and the customer is the one the
 * tracking token names. Each call answers one JSON:API-style document, read by the core's Moshi
 * adapters; a failure (non-2xx) is thrown as an HttpException.
 */
interface KusClientChatApi {
    /**
     * Answers a `chat_settings` document.
     */
    @GET("c/v1/chat/settings")
    suspend fun getChatSettings(): KusChatSetting

    /**
     * Answers a `schedules` document with its `holiday` entries in `included`; [scheduleId] is
     * "default" for the org's default schedule.
     */
    @GET("c/v1/schedules/{scheduleId}")
    suspend fun getSchedule(@Path("scheduleId") scheduleId: String): KusSchedule

    /**
     * Answers a `user` document.
     */
    @GET("c/v1/users/{userId}")
    suspend fun getUser(@Path("userId") userId: String): KusUser

    /**
     * Answers the customer's conversations: a document whose data is a list of `chat_session`
     * entries.
     */
    @GET("c/v1/chat/conversations")
    suspend fun getConversations(): List<KusConversation>

    /**
     * Answers a `chat_session` document; 404 when the customer has no such conversation.
     */
    @GET("c/v1/chat/conversations/{conversationId}")
    suspend fun getConversation(@Path("conversationId") conversationId: String): KusConversation

    /**
     * Creates a conversation for the customer and answers its `chat_session` document.
     */
    @POST("c/v1/chat/conversations")
    suspend fun createConversation(@Body body: KusConversationNetworkPostBody): KusConversation

    /**
     * Ends a conversation and answers its `chat_session` document, now ended.
     */
    @POST("c/v1/chat/conversations/{conversationId}/end")
    suspend fun endConversation(@Path("conversationId") conversationId: String): KusConversation

    /**
     * Marks the messages (comma-separated [messageIds]) of a conversation delivered; answers an
     * empty body.
     */
    @POST("c/v1/chat/conversations/{conversationId}/delivered")
    suspend fun markAsDelivered(
        @Path("conversationId") conversationId: String,
        @Query("messageIds") messageIds: String,
    )

    /**
     * Posts a customer message and answers its `chat_message` document.
     */
    @POST("c/v1/chat/messages")
    suspend fun postChatMessage(@Body body: KusChatMessageNetworkPostBody): KusChatMessage

    /**
     * Creates an attachment and answers its `attachment` document, whose top-level
     * `meta.upload` gives the upload `url` and form `fields`.
     */
    @POST("c/v1/chat/attachments")
    suspend fun postChatAttachment(@Body body: KusChatAttachmentNetworkPostBody): KusChatAttachment

    /**
     * Uploads an attachment's file as a multipart form to the absolute [url] from its
     * `meta.upload`: the [fields] and the file in the part named "file"; answers an empty body.
     */
    @Multipart
    @POST
    suspend fun uploadAttachmentOnS3(
        @Url url: String,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part file: MultipartBody.Part,
    )

    /**
     * Answers the `attachment` document of a message's attachment.
     */
    @GET("c/v1/chat/messages/{messageId}/attachments/{attachmentId}")
    suspend fun getAttachmentDetails(
        @Path("messageId") messageId: String,
        @Path("attachmentId") attachmentId: String,
    ): KusChatAttachment

    /**
     * Submits the customer's answer to a satisfaction form and answers the updated
     * `satisfaction_response` document.
     */
    @POST("c/v1/chat/satisfaction/{satisfactionId}/response")
    suspend fun submitSatisfaction(
        @Path("satisfactionId") satisfactionId: String,
        @Body body: KusSatisfactionNetworkPostBody,
    ): KusSatisfaction

    /**
     * Answers the `assistant` document of the assistant the body names.
     */
    @POST("c/v1/chat/assistants/init")
    suspend fun getAssistant(@Body body: KusAssistantInitNetworkPostBody): KusAssistant

    /**
     * Posts a customer message to an assistant's conversation and answers its `chat_message`
     * document.
     */
    @POST("c/v1/chat/assistants/messages")
    suspend fun postAssistantMessage(@Body body: KusAssistantMessageNetworkPostBody): KusChatMessage

    /**
     * Answers the knowledge base's root `category` document, its subcategories and articles in
     * `included`.
     */
    @GET("c/v1/kb/categories/root")
    suspend fun getKbRootCategory(
        @Header("x-dranebex-kb-id") kbId: String?,
        @Query("lang") lang: String,
    ): KusKbCategory

    /**
     * Answers a `category` document, its subcategories and articles in `included`.
     */
    @GET("c/v1/kb/categories/{categoryId}")
    suspend fun getKbCategory(
        @Path("categoryId") categoryId: String,
        @Header("x-dranebex-kb-id") kbId: String?,
        @Query("lang") lang: String,
    ): KusKbCategory

    /**
     * Answers an `article` document.
     */
    @GET("c/v1/kb/articles/{articleId}")
    suspend fun getKbArticle(
        @Path("articleId") articleId: String,
        @Header("x-dranebex-kb-id") kbId: String?,
        @Query("lang") lang: String,
    ): KusKbArticle

    /**
     * Answers the articles matching [term]: a document whose data is a list of `article` entries,
     * page [page] (from 1) of [pageSize].
     */
    @GET("c/v1/kb/articles/search")
    suspend fun searchKbArticles(
        @Query("term") term: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Header("x-dranebex-kb-id") kbId: String?,
        @Query("lang") lang: String,
    ): List<KusKbArticle>
}
