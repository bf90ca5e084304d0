package com.dranebex.core.providers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.network.services.KusPubnubApi
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.repository.KusScheduleRepository
import com.dranebex.core.repository.chat.KusAssistantRepository
import com.dranebex.core.repository.chat.KusChatMessageRepository
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.core.utils.helpers.KusSharedPreferences
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.Moshi

/**
 * The chat half of the core that the UI calls: settings and availability, conversations,
 * messages, typing, presence, satisfaction and unread counts. Every call answers a [KusResult]
 * (or a LiveData of one); failures are logged and returned, never thrown.
 */
class KusChatProvider internal constructor(
    private val moshi: Moshi,
    private val chatSettingRepository: KusChatSettingRepository,
    private val scheduleRepository: KusScheduleRepository,
    private val conversationRepository: KusConversationRepository,
    private val chatMessageRepository: KusChatMessageRepository,
    private val assistantRepository: KusAssistantRepository,
    private val pubnubService: KusPubnubApi,
    private val sharedPreferences: KusSharedPreferences,
) {
    /**
     * This is the total over open conversations, posted by refreshUnreadCount: counts {a: 2, b: 3}
     * give 5. postValue lets it be set off the main thread.
     */
    private val unreadCount = MutableLiveData(0)

    /**
     * The agent's typing status in the open conversation, kept by the UI's message repository.
     */
    internal val typingIndicator = MutableLiveData<KusTypingIndicator?>()

    /**
     * The conversation open on the chat screen, kept up to date by the UI's message repository.
     */
    internal val currentConversation = MutableLiveData<KusResult<KusConversation>>()

    /**
     * (Re)starts the chat: reads the chat settings and schedule afresh, subscribes the real-time
     * side, marks agent messages delivered and counts the unread ones.
     * @return [KusResult.Success] with whether the real-time side is subscribed, or
     *         [KusResult.Error] when the chat settings cannot be read
     */
    suspend fun init(): KusResult<Boolean> {
        // The caches are cleared first so the settings and schedule below are read afresh rather
        // than reused.
        chatSettingRepository.clear()
        scheduleRepository.clear()
        conversationRepository.clear()
        val settings = getChatSettings()
        // Without chat settings nothing is subscribed here; fetchChatMessages subscribes later
        // through checkOrSubscribe.
        if (settings !is KusResult.Success) return settings.asError()
        val subscribed = pubnubService.initAndSubscribe()
        if (subscribed) {
            // Delivery marks and the unread count need the real-time side, so they are skipped
            // when subscribing fails.
            chatMessageRepository.markNewAgentMessagesDelivered()
            refreshUnreadCount()
        }
        return KusResult.Success(subscribed)
    }

    /**
     * The org's chat settings.
     */
    suspend fun getChatSettings(): KusResult<KusChatSetting> = chatSettingRepository.getChatSettings()

    /**
     * Whether chat is online, off hours or disabled, from the chat settings and the business
     * schedule (a schedule that cannot be read counts as none).
     */
    suspend fun isChatAvailable(): KusResult<KusChatAvailability> {
        val settings = getChatSettings()
        if (settings !is KusResult.Success) return settings.asError()
        return KusResult.Success(settings.data.isChatAvailable(scheduleRepository.getSchedule().dataOrNull))
    }

    /**
     * The customer's conversations, in the server's order.
     */
    suspend fun getConversations(): KusResult<List<KusConversation>> = conversationRepository.getConversations()

    /**
     * The conversation [conversationId].
     */
    suspend fun getConversation(conversationId: String): KusResult<KusConversation> =
        conversationRepository.getConversation(conversationId)

    /**
     * The conversation [conversationId] as the open one: [KusResult.Loading], then the result and
     * its updates.
     */
    fun getChatConversation(conversationId: String): LiveData<KusResult<KusConversation>> = liveData {
        // Loading is set before emitSource so the observer sees it first. The result then replaces
        // it, and later values set by the message repository follow.
        currentConversation.value = KusResult.Loading
        emitSource(currentConversation)
        currentConversation.value = getConversation(conversationId)
    }

    /**
     * A conversation not created yet as the open one: [KusResult.Loading] until it is created.
     */
    fun newChatConversation(): LiveData<KusResult<KusConversation>> = liveData {
        // Nothing here sets a result, so the value stays Loading until it is set elsewhere.
        currentConversation.value = KusResult.Loading
        emitSource(currentConversation)
    }

    /**
     * Creates a conversation and sends [messages] into it, the first with [messageAction] and
     * [lastDeflectionData] (to the assistant when the chat settings name one).
     * @return [KusResult.Success] with the conversation and the sent messages, else
     *         [KusResult.Error] (with them as its data when the conversation was created)
     */
    suspend fun createConversation(
        messages: List<String>,
        messageAction: KusMessageAction? = null,
        lastDeflectionData: KusKbLastDeflectionData? = null,
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>> {
        // Unreadable settings give a null brand, which the post body omits.
        val brandId = getChatSettings().dataOrNull?.brandId()
        val created = conversationRepository.createConversation(brandId)
        if (created !is KusResult.Success) return created.asError()
        val sent = mutableListOf<KusChatMessage>()
        // Messages are sent in order, and only the first carries the action and deflection data.
        // The first failure stops the loop: with three messages and the second failing, the error
        // holds the conversation and the one sent message.
        messages.forEachIndexed { index, message ->
            val first = index == 0
            val result = send(
                message,
                if (first) messageAction else null,
                null,
                created.data.id,
                if (first) lastDeflectionData else null,
                isInitialMessage = first,
            )
            if (result !is KusResult.Success) {
                // The result is not a success here, so asError turns Loading into a "Not loaded"
                // error.
                return KusResult.Error(result.asError<Any>().exception, Pair(created.data, sent))
            }
            sent.add(result.data)
        }
        return KusResult.Success(Pair(created.data, sent))
    }

    /**
     * Ends the conversation [conversationId].
     */
    suspend fun endConversation(conversationId: String): KusResult<KusConversation> =
        conversationRepository.endConversation(conversationId)

    /**
     * The messages of a conversation, oldest first, with its satisfaction last. Real time is set up
     * first when [init] could not (its chat settings call failed).
     */
    suspend fun fetchChatMessages(conversationId: String, page: Int, pageSize: Int): KusResult<List<Any>> {
        // This subscribes the real-time side when it is not set up yet, before the messages are
        // fetched.
        pubnubService.checkOrSubscribe()
        return chatMessageRepository.fetchChatMessages(conversationId, page, pageSize)
    }

    /**
     * Sends a customer message with [attachments] into the conversation [conversationId]: to the
     * assistant the chat settings name when there are no attachments, else as a chat message.
     */
    suspend fun sendMessageWithAttachments(
        message: String?,
        messageAction: KusMessageAction?,
        attachments: List<KusUploadAttachment>?,
        conversationId: String,
        lastDeflectionData: KusKbLastDeflectionData? = null,
    ): KusResult<KusChatMessage> =
        send(message, messageAction, attachments, conversationId, lastDeflectionData, isInitialMessage = false)

    /**
     * Submits the customer's answer [body] to the satisfaction form [satisfactionId] of
     * [conversationId] and publishes it on the conversation's channel.
     */
    suspend fun submitSatisfactionForm(
        satisfactionId: String,
        body: KusSatisfactionNetworkPostBody,
        conversationId: String,
    ): KusResult<KusSatisfaction?> {
        val result = conversationRepository.submitSatisfaction(satisfactionId, body)
        if (result !is KusResult.Success) return result.asError()
        // Publishing is skipped when the conversation cannot be read or has no conversation
        // channel; the submitted result is returned either way.
        getConversation(conversationId).dataOrNull?.channelInfo?.data?.channels
            ?.find { it.type == KusChannelType.CONVERSATION.value }
            ?.let { pubnubService.addSatisfactionRating(result.data, it.name) }
        return result
    }

    /**
     * Sends the customer's [typingStatus] in the conversation [conversationId].
     */
    suspend fun sendTypingStatus(conversationId: String, typingStatus: KusTypingStatus): KusResult<Boolean> =
        chatMessageRepository.sendTypingStatus(conversationId, typingStatus)

    /**
     * The agent's typing status; [screen] names the observer, and every screen observes the same
     * status.
     */
    @Suppress("UNUSED_PARAMETER")
    fun observeTypingIndicator(screen: String): LiveData<KusTypingIndicator?> = typingIndicator

    /**
     * Tells the real-time side whether the customer is in the chat.
     */
    fun sendPresenceActivity(presence: KusPresenceEvent) = pubnubService.sendPresenceActivity(presence)

    /**
     * Marks the conversation [conversationId] read: stores a read receipt on its meta channel.
     */
    suspend fun markRead(conversationId: String): KusResult<Boolean> =
        pubnubService.storeReadReceipt(pubnubService.metaChannelName(conversationId))

    /**
     * The opening messages of the assistant the chat settings name, as agent messages.
     * @return [KusResult.Success] with them, or [KusResult.Error] when there is no assistant
     */
    suspend fun getInitialMessages(): KusResult<List<KusChatMessage>> {
        // Without readable settings or an assistant id this answers an error, not an empty list.
        val assistantId = getChatSettings().dataOrNull?.assistantId()
            ?: return failure("No assistant in the chat settings")
        val assistant = assistantRepository.getAssistant(assistantId)
        if (assistant !is KusResult.Success) return assistant.asError()
        val adapter = moshi.adapter(KusChatMessage::class.java)
        val now = System.currentTimeMillis()
        // Each initial message holds a chat message's attributes; the document adapter reads it.
        return KusResult.Success(assistant.data.initialMessages.orEmpty().mapIndexedNotNull { index, attributes ->
            val document = mapOf("data" to mapOf("type" to "chat_message", "id" to "initial-$index", "attributes" to attributes))
            // createdAt steps by 1 ms to keep the messages in order: with now = 1000 they get
            // 1000, 1001, 1002. An entry the adapter reads as null is dropped.
            adapter.fromJsonValue(document)?.copy(direction = KusChatMessageDirection.AGENT, createdAt = now + index)
        })
    }

    /**
     * The number of unread agent messages over the customer's open conversations.
     */
    fun observeUnreadCount(): LiveData<Int> = unreadCount

    /**
     * Counts the unread messages again and posts the count.
     * @return the unread count of each open conversation, by conversation id
     */
    internal suspend fun refreshUnreadCount(): Map<String, Int> =
        pubnubService.fetchUnreadCountMap().also { unreadCount.postValue(it.values.sum()) }

    /**
     * Keeps [deviceToken] as the new push device token and registers it.
     * @return [KusResult.Success] when registered (it then becomes the current token), else
     *         [KusResult.Error]
     */
    suspend fun registerDeviceToken(deviceToken: String): KusResult<Boolean> {
        // The new token is stored even when registering fails, and it becomes the current one only
        // on success.
        sharedPreferences.newDeviceToken = deviceToken
        return pubnubService.registerDeviceToken(deviceToken).also {
            if (it is KusResult.Success) sharedPreferences.currentDeviceToken = deviceToken
        }
    }

    private suspend fun send(
        message: String?,
        messageAction: KusMessageAction?,
        attachments: List<KusUploadAttachment>?,
        conversationId: String,
        lastDeflectionData: KusKbLastDeflectionData?,
        isInitialMessage: Boolean,
    ): KusResult<KusChatMessage> {
        val assistantId = getChatSettings().dataOrNull?.assistantId()
        // Attachments always go as a chat message, even when the settings name an assistant.
        if (assistantId == null || !attachments.isNullOrEmpty()) {
            return chatMessageRepository.sendMessageWithAttachment(
                message, messageAction?.value, attachments, conversationId
            )
        }
        // An action alone may be sent to the assistant, with its text then empty.
        if (message.isNullOrBlank() && messageAction == null) return failure("Message cannot be blank")
        val posted = assistantRepository.postAssistantMessage(
            message.orEmpty(), messageAction, conversationId, assistantId, isInitialMessage, lastDeflectionData
        )
        if (posted !is KusResult.Success) return posted
        // The posted message is returned after the repository transforms it for this conversation.
        return chatMessageRepository.transformMessage(conversationId, posted.data)
    }

    private fun <T> failure(message: String): KusResult<T> {
        // The message is logged and wrapped so callers get an error result rather than a thrown
        // exception.
        KusLog.kusLogError(message)
        return KusResult.Error(KusApplicationException(message))
    }

    /**
     * This result, not a success, as an error of another type (Loading as an error too).
     */
    private fun <T> KusResult<*>.asError(): KusResult.Error<T> =
        KusResult.Error((this as? KusResult.Error)?.exception ?: KusApplicationException("Not loaded"))
}
