/*
 * Loads, sends and acknowledges chat messages by combining a REST chat API, a Pubnub service and
 * the conversation and user repositories. Fetching resolves the conversation's channel name, reads
 * the Pubnub history, enriches each message with sender and attachment details through
 * transformMessage, and sorts the messages by creation time. Sending first registers each
 * attachment, caches the returned record, uploads the bytes using its metadata, and then posts the
 * message with the collected ids. The attachment cache is shared between sending and later
 * enrichment until clear() empties it. Suspend calls run on ioDispatcher; those returning
 * KusResult report exceptions as KusResult.Error, while markNewAgentMessagesDelivered only logs
 * them.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatAttachmentMeta
import com.dranebex.core.models.chat.KusChatAttachmentNetworkPostBody
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusChatMessageNetworkPostBody
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.services.KusPubnubApi
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * localAttachmentDetails caches attachment records created while sending, and
 * fetchAttachmentDetails checks it before the network; ioDispatcher is injectable and defaults to
 * Dispatchers.IO.
 */
internal class KusChatMessageRepositoryImpl(
    private val moshi: Moshi,
    private val service: KusClientChatApi,
    private val pubnubService: KusPubnubApi,
    private val conversationRepository: KusConversationRepository,
    private val userRepository: KusUserRepository,
    private var localAttachmentDetails: HashSet<KusChatAttachment> = HashSet(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusChatMessageRepository {

    /**
     * The result holds KusChatMessage items oldest first, then at most one KusSatisfaction
     * appended at the very end.
     */
    override suspend fun fetchChatMessages(
        conversationId: String,
        page: Int,
        pageSize: Int
    ): KusResult<List<Any>> {
        return withContext(ioDispatcher) {
            // Fetch chat messages from an existing conversation from Pubnub, and then check
            // if there is a satisfaction record, and order chronologically for showing in UI
            try {
                KusLog.kusLogDebug("Fetching Chat Messages for conversation id $conversationId")

                when (val result = conversationRepository.getConversation(conversationId)) {
                    is KusResult.Success -> {
                        // The first channel of CONVERSATION type supplies the name; a missing
                        // channel list or name returns an error from the whole withContext block
                        // before Pubnub is queried.
                        val channelName =
                            result.data.channelInfo.data.channels?.find { it.type == KusChannelType.CONVERSATION.value }?.name
                                ?: return@withContext KusResult.Error(
                                    KusApplicationException("Error while fetching chat messages. Channel name not found in pubnub")
                                )

                        when (val pubnubResult = pubnubService.getChatHistory(channelName)) {
                            is KusResult.Success -> {
                                // If the history holds several satisfaction records, the last one
                                // seen wins.
                                var satisfaction: KusSatisfaction? = null

                                val messages = mutableListOf<KusChatMessage>().let {
                                    // History items that are neither messages nor satisfaction
                                    // records are dropped, and a message whose transformMessage
                                    // fails is skipped instead of failing the whole fetch.
                                    pubnubResult.data.forEach { chatPojo ->
                                        if (chatPojo is KusChatMessage) {
                                            transformMessage(
                                                conversationId,
                                                chatPojo
                                            ).dataOrNull?.let { transformedMessage ->
                                                it.add(transformedMessage)
                                            }
                                        }
                                        if (chatPojo is KusSatisfaction) {
                                            satisfaction = chatPojo
                                        }
                                    }
                                    it
                                }.sortedBy { it.createdAt }.toMutableList<Any>()

                                // Added after sorting, so the satisfaction record always ends the
                                // list whatever its time; for messages created at 5, 2 and 9 the
                                // order is 2, 5, 9 and then the satisfaction.
                                satisfaction?.let { messages.add(it) }

                                KusResult.Success(messages)
                            }
                            else -> {
                                // A non-success Pubnub result is passed back unchanged.
                                pubnubResult
                            }
                        }
                    }
                    else -> {
                        // Any non-success result from getConversation is reported as not found,
                        // whatever its actual cause.
                        KusLog.kusLogError("Error while fetching chat messages. Conversation with id $conversationId not found")
                        KusResult.Error(
                            KusApplicationException(
                                "Error while fetching chat messages. Conversation with id $conversationId not found"
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching chat messages ${e.printStackTrace()}")
                KusResult.Error(e)
            }
        }
    }

    /**
     * Mutates the given message in place and returns that same instance wrapped in Success.
     */
    override suspend fun transformMessage(
        conversationId: String,
        chatMessage: KusChatMessage
    ): KusResult<KusChatMessage> {
        return withContext(ioDispatcher) {
            // To fetch the sender details and attachments details from an existing chat message
            try {
                chatMessage.sentByUser = getSentByUser(chatMessage)
                // Attachments whose lookup returns null are dropped by mapNotNull; a null
                // attachmentIds list leaves attachments null.
                chatMessage.attachments =
                    chatMessage.attachmentIds?.mapNotNull { attachmentId ->
                        fetchAttachmentDetails(
                            chatMessage.id,
                            attachmentId
                        )
                    }
                chatMessage.conversationId = conversationId

                KusResult.Success(chatMessage)
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching other details for chat message ${e.printStackTrace()}")
                KusResult.Error(e)
            }
        }
    }

    /**
     * Only agent messages with a sender id get a user; a failed user lookup gives a null sender
     * rather than an error.
     */
    private suspend fun getSentByUser(chatMessage: KusChatMessage): KusUser? = withContext(
        ioDispatcher
    ) {
        if (chatMessage.direction == KusChatMessageDirection.AGENT && chatMessage.sentById != null) {
            userRepository.getUser(chatMessage.sentById).dataOrNull
        } else {
            null
        }
    }

    private suspend fun fetchAttachmentDetails(
        messageId: String,
        attachmentId: String
    ): KusChatAttachment? =
        withContext(ioDispatcher) {
            try {
                // The cache is checked first, so attachments sent from this repository reuse the
                // record whose link is the local file URI and skip the network call; any exception
                // gives null so the message still loads.
                localAttachmentDetails.firstOrNull { it.id == attachmentId }
                    ?: service.getAttachmentDetails(
                        messageId,
                        attachmentId
                    )
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching chat attachment details ${e.printStackTrace()}")
                null
            }
        }

    /**
     * Nothing is caught here; exceptions reach the catch in sendMessageWithAttachment.
     */
    private suspend fun postMessage(
        message: String?,
        payload: String?,
        attachmentIds: List<String>?,
        conversationId: String
    ): KusChatMessage = withContext(ioDispatcher) {
        service.postChatMessage(
            KusChatMessageNetworkPostBody(
                conversationId,
                message,
                payload,
                attachmentIds
            )
        )
    }

    /**
     * Attachments are registered and uploaded one by one before the message is posted, so the
     * message refers only to attachment ids that already exist on the server.
     */
    override suspend fun sendMessageWithAttachment(
        message: String?,
        payload: String?,
        attachments: List<KusUploadAttachment>?,
        conversationId: String
    ): KusResult<KusChatMessage> {
        return withContext(ioDispatcher) {
            try {
                val attachmentIds = mutableListOf<String>()

                attachments?.forEach {
                    // A failure on any attachment aborts the whole send, while records cached for
                    // earlier attachments stay in localAttachmentDetails.
                    val attachmentPostResult = service.postChatAttachment(
                        KusChatAttachmentNetworkPostBody(
                            it.name,
                            it.contentLength,
                            it.contentType,
                        )
                    )

                    // Copying local file location which have been selected. For showing local
                    // preview for the message
                    attachmentPostResult.link = it.localFileUri
                    // Cached with the local link so that the transformMessage call at the end, and
                    // later fetches, show the local preview.
                    localAttachmentDetails.add(attachmentPostResult)

                    // When the adapter returns null metadata, no upload happens but the attachment
                    // id is still collected.
                    moshi.adapter(KusChatAttachmentMeta::class.java)
                        .fromJson(attachmentPostResult.rawJson ?: "")?.let { meta ->
                            uploadAttachmentOnS3(it, uploadMeta = meta)
                        }

                    // Ids keep the order of the input attachments.
                    attachmentIds.add(attachmentPostResult.id)
                }

                // Checked after uploading: blank text is allowed when at least one attachment was
                // registered, and payload alone does not count, so text of only spaces with no
                // attachments fails here.
                if (message.isNullOrBlank() && attachmentIds.isEmpty()) {
                    throw KusApplicationException("Error sending chat message. Message and Attachment are both null")
                }

                val postMessageResult =
                    postMessage(message, payload, attachmentIds, conversationId)

                // Passing the posted message through transformMessage resolves its sender and
                // attachments, with attachment lookups served from the cache filled above.
                return@withContext transformMessage(conversationId, postMessageResult)
            } catch (e: Exception) {
                KusLog.kusLogError("Error while uploading attachments ${e.printStackTrace()}")
                KusResult.Error(e)
            }
        }
    }

    /**
     * Builds a multipart request from the upload metadata: each form field becomes a text/plain
     * part, and the file bytes go in a part named "file" under the attachment's name.
     */
    private suspend fun uploadAttachmentOnS3(
        attachment: KusUploadAttachment,
        uploadMeta: KusChatAttachmentMeta
    ) {
        withContext(ioDispatcher) {
            // mutableMapOf keeps insertion order, so fields are sent in the order they appear in
            // the metadata.
            val fields = mutableMapOf<String, RequestBody>().apply {
                uploadMeta.meta.upload.fields.forEach { (key, value) ->
                    this[key] = value.toRequestBody("text/plain".toMediaTypeOrNull())
                }
            }

            // The file's media type comes from the metadata's "Content-Type" field; without that
            // field it is null.
            val attachmentRequestBody =
                attachment.fileBytes.toRequestBody(
                    uploadMeta.meta.upload.fields["Content-Type"]?.toMediaTypeOrNull()
                )

            val file = MultipartBody.Part.createFormData(
                "file",
                attachment.name,
                attachmentRequestBody
            )

            // The response is not inspected here; exceptions propagate to
            // sendMessageWithAttachment and abort the send.
            service.uploadAttachmentOnS3(
                uploadMeta.meta.upload.url,
                fields,
                file
            )
        }
    }

    /**
     * Uses the SHARED_CONVERSATION channel, unlike fetching and delivery marking, which use the
     * CONVERSATION channel.
     */
    override suspend fun sendTypingStatus(
        conversationId: String,
        typingStatus: KusTypingStatus
    ): KusResult<Boolean> {
        return withContext(ioDispatcher) {
            try {
                when (val result = conversationRepository.getConversation(conversationId)) {
                    is KusResult.Success -> {
                        val channelName =
                            result.data.channelInfo.data.channels?.find { it.type == KusChannelType.SHARED_CONVERSATION.value }?.name
                                ?: return@withContext KusResult.Error(
                                    KusApplicationException("Error while sending typing status. Channel name not found in pubnub")
                                )

                        // The Pubnub result is returned as is, success or error.
                        return@withContext pubnubService.sendTypingStatus(typingStatus, channelName)
                    }
                    else -> {
                        KusLog.kusLogError("Error while sending typing status. Conversation with id $conversationId does not exist")
                        KusResult.Error(
                            KusApplicationException(
                                "Error while sending typing status. Conversation with id $conversationId does not exist"
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while sending typing status ${e.printStackTrace()}")
                // The original exception is rewrapped as KusApplicationException carrying only its
                // message.
                KusResult.Error(
                    KusApplicationException(
                        "Error while sending typing status ${e.localizedMessage}"
                    )
                )
            }
        }
    }

    /**
     * Acknowledges messages twice: one REST call for all ids, then one Pubnub action per message
     * that has a timetoken.
     */
    override suspend fun markAsDelivered(
        conversationId: String,
        messages: List<KusChatMessage>
    ): KusResult<Boolean> {
        return withContext(ioDispatcher) {
            try {
                when (val result = conversationRepository.getConversation(conversationId)) {
                    is KusResult.Success -> {
                        val channelName =
                            result.data.channelInfo.data.channels?.find { it.type == KusChannelType.CONVERSATION.value }?.name
                                ?: return@withContext KusResult.Error(
                                    KusApplicationException(
                                        "Error while marking message as delivered. Channel name not found in pubnub"
                                    )
                                )

                        // Ids "a" and "b" give "a,b"; an empty list gives an empty string.
                        val messageIds = messages.joinToString(",") { it.id }

                        service.markAsDelivered(
                            conversationId,
                            messageIds
                        )

                        // Messages without a Pubnub timetoken get only the REST acknowledgement.
                        messages.forEach {
                            it.pubnubTimetoken?.let { pubnubTimetoken ->
                                pubnubService.markAsDelivered(
                                    pubnubTimetoken,
                                    channelName,
                                )
                            }
                        }

                        return@withContext KusResult.Success(true)
                    }
                    else -> {
                        KusLog.kusLogError("Error while marking message as delivered. Conversation with id $conversationId does not exist")
                        KusResult.Error(
                            KusApplicationException(
                                "Error while marking message as delivered. Conversation with id $conversationId does not exist"
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while marking message as delivered ${e.printStackTrace()}")
                KusResult.Error(
                    KusApplicationException(
                        "Error while marking message as delivered ${e.localizedMessage}"
                    )
                )
            }
        }
    }

    /**
     * For every Pubnub channel, fetches the messages lacking a delivery action and marks them in
     * chunks of at most 10, passing the channel id as the conversation id.
     */
    override suspend fun markNewAgentMessagesDelivered() {
        withContext(ioDispatcher) {
            try {
                val maxChunk = 10
                // A non-success channel list matches no branch, so nothing is marked.
                when (val channelListResult = pubnubService.fetchAllChannelList()) {
                    is KusResult.Success -> {
                        channelListResult.data.forEach {
                            pubnubService.fetchMessagesWithoutDeliveryAction(it)?.let { channelIdAndMessages ->
                                val channelId = channelIdAndMessages.first
                                val messages = channelIdAndMessages.second.filterNotNull()

                                val size = messages.size
                                // With 23 messages, i takes 0, 10 and 20, giving sublists [0,10),
                                // [10,20) and [20,23).
                                for (i in 0 until size step maxChunk) {
                                    val end = if (i + maxChunk > size) size else i + maxChunk
                                    val subList = messages.subList(i, end)
                                    // The result is ignored, so a failed chunk does not stop the
                                    // remaining chunks or channels.
                                    markAsDelivered(channelId, subList)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors are only logged; the caller receives no signal.
                KusLog.kusLogError("Error while marking message as delivered on init ${e.printStackTrace()}")
            }
        }
    }

    /**
     * After clearing, attachment lookups go back to the network.
     */
    override fun clear() {
        localAttachmentDetails.clear()
    }
}
