package com.dranebex.ui.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.model.KusSplitChatMessage
import com.dranebex.ui.model.asSplitMessage

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class KusUiChatMessageRepositoryImpl(
    private val chatProvider: KusChatProvider,
    private val conversationRepository: KusUiConversationRepository,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val _chatMessages: MutableList<Any> = mutableListOf(),
    private val _chatMessagesList: MutableLiveData<KusResult<List<Any>>> = MutableLiveData(),
    private val _currentConversation: MutableLiveData<KusResult<KusConversation>> = MutableLiveData(),
    private val _agentTypingIndicator: MutableLiveData<KusTypingIndicator?> = MutableLiveData(),
    private var _agentTypingIndicatorTimer: Timer = Timer()
) : KusUiChatMessageRepository {

    /**
     * Observe the current conversation and return result that could be updated when a message received from a pubnub or a message has been sent.
     * @param conversationId id of the conversation to fetch.
     * @return LiveData of the current result state of the conversation.
     */
    override suspend fun observeCurrentConversation(
        conversationId: String
    ): LiveData<KusResult<KusConversation>> {
        // The list and the conversation are put into Loading before the fetch. Until the result
        // arrives, isCurrentConversation is false and incoming messages and satisfactions are
        // ignored.
        clearChatMessages()
        _currentConversation.postValue(KusResult.Loading)
        withContext(defaultDispatcher) {
            // postValue hands the value to the main thread, so _currentConversation.value may
            // still be Loading right after this call returns.
            _currentConversation.postValue(chatProvider.getConversation(conversationId))
        }
        return _currentConversation
    }

    /**
     * Observe list of updatable chat messages from the PubNub.
     * @param conversationId the conversation id of the current conversation that may not be available yet
     * @return LiveData to observe the current chat messages
     */
    override fun getChatMessages(
        conversationId: String
    ): LiveData<KusResult<List<Any>>> = _chatMessagesList

    /**
     * Observe Agent typing indicator from pubnub, with timer to timeout the indicator internally.
     * @param conversationId the conversation id of the current conversation.
     * @return LiveData to observe the agent typing indicator
     */
    override fun observeAgentTypingIndicator(conversationId: String): LiveData<KusTypingIndicator?> =
        _agentTypingIndicator

    /**
     * Fetching chat messages and reset any pagination
     * @param conversationId conversation id of messages to fetch.
     */
    override suspend fun fetchChatMessages(
        conversationId: String
    ) = withContext(defaultDispatcher) {
        // Clearing first matters because replaceChatMessages appends to the backing list. Without
        // the clear, a refetch would duplicate every message.
        clearChatMessages()
        // The arguments 0 and 100 are fixed here, so each call starts over instead of continuing
        // from earlier results.
        val result = chatProvider.fetchChatMessages(conversationId, 0, 100)
        when (result) {
            is KusResult.Success -> {
                val chatList = mutableListOf<Any>()
                result.data.forEach { msg ->
                    chatList.apply {
                        if (msg is KusChatMessage) {
                            addAll(splitMessages(msg))
                        } else {
                            add(msg)
                        }
                    }
                }
                replaceChatMessages(chatList)
            }
            is KusResult.Error -> _chatMessagesList.postValue(result)
            else -> Unit
        }
    }

    /**
     * Send a message.
     * @param message the message to be sent.
     * @param messageAction the message action of the message.
     * @param attachments a list of attachments to attach to the message.
     * @return Current message or error.
     */
    override suspend fun sendMessageWithAttachment(
        message: String?,
        messageAction: KusMessageAction?,
        attachments: List<KusUploadAttachment>?,
        conversationId: String,
        lastDeflectionData: KusKbLastDeflectionData?
    ): KusResult<KusChatMessage> = withContext(defaultDispatcher) {
        chatProvider.sendMessageWithAttachments(
            message,
            messageAction,
            attachments,
            conversationId,
            lastDeflectionData = lastDeflectionData
        ).also {
            if (it is KusResult.Success) {
                addOrIgnoreChatMessage(conversationId, it.data)
            }
        }
    }

    /**
     * When satisfaction received from PubNub
     * @param conversationId current conversation
     * @param satisfaction current satisfaction data
     * @return true if the current conversation updated otherwise false
     */
    override suspend fun onSatisfactionReceived(
        conversationId: String,
        satisfaction: KusSatisfaction
    ) = withContext(defaultDispatcher) {
        // The boolean tells the caller whether the satisfaction was shown. It is false whenever
        // the conversation is not the current Success value.
        if (isCurrentConversation(conversationId)) {
            addSatisfaction(satisfaction)
            true
        } else {
            false
        }
    }

    override suspend fun updateIfCurrentConversation(conversation: KusConversation) {
        withContext(defaultDispatcher) {
            if (isCurrentConversation(conversation.id)) {
                _currentConversation.postValue(KusResult.Success(conversation))
            }
        }
    }

    /**
     * Creating a new conversation with a message.
     * @param messages List of messages to send
     * @param messageAction Message action of the messages
     * @return current conversation data and messages after posting messages to backend
     */
    override suspend fun createConversation(
        messages: List<String>,
        messageAction: KusMessageAction?,
        lastDeflectionData: KusKbLastDeflectionData?
    ): KusResult<Pair<KusConversation, List<KusChatMessage>>> =
        withContext(defaultDispatcher) {
            clearChatMessages()
            val result =
                conversationRepository.createConversation(messages, messageAction, lastDeflectionData)
            when (result) {
                is KusResult.Success -> {
                    chatProvider.sendPresenceActivity(KusPresenceEvent.ONLINE)
                    val chatList = mutableListOf<Any>()
                    // Initial messages are shown only when the chat settings define an assistant,
                    // and they are placed ahead of the conversation's own messages.
                    if (chatProvider.getChatSettings().dataOrNull?.assistantId() != null) {
                        chatList.addAll(getInitialMessages())
                    }
                    val listToAdd = mutableListOf<KusSplitChatMessage>()
                    result.data.second.forEach {
                        listToAdd.addAll(splitMessages(it))
                    }
                    chatList.addAll(listToAdd)
                    replaceChatMessages(chatList)
                    // The conversation is current once its list holds the sent messages, so
                    // messages arriving from now on are added to it without doubles; those that
                    // came before are read from its history below.
                    withContext(Dispatchers.Main) { _currentConversation.value = KusResult.Success(result.data.first) }
                    val id = result.data.first.id
                    chatProvider.fetchChatMessages(id, 0, 100).dataOrNull?.filterIsInstance<KusChatMessage>()
                        ?.forEach { addOrIgnoreChatMessage(id, it) }
                }
                is KusResult.Error -> _chatMessagesList.postValue(KusResult.Error(result.exception))
                else -> Unit
            }
            // The raw result is returned whatever its state, so callers also see errors that were
            // already posted to the message list.
            result
        }

    /**
     * Reset timer when an agent is typing.
     */
    override fun updateAgentTyping(
        conversationId: String,
        typingIndicator: KusTypingIndicator
    ) {
        if (isCurrentConversation(conversationId)) {
            resetAgentTypingTimer(typingIndicator)
        }
    }

    /**
     * Clear all the current chat messages, current conversation and the agent typing indicator.
     */
    override fun clear() {
        // A chat screen that still shows the open conversation, opened in place of the leaving
        // one (as when the activity is recreated), keeps it.
        if (_currentConversation.hasActiveObservers()) return
        // The conversation is set to Loading at once, before the messages are cleared, so no late
        // message or typing update passes the current-conversation check in the meantime, and the
        // conversation a screen opens next is not overwritten by it.
        _currentConversation.value = KusResult.Loading
        clearChatMessages()
        _agentTypingIndicator.postValue(null)
    }

    override suspend fun addOrIgnoreChatMessage(
        conversationId: String,
        chatMessage: KusChatMessage
    ): Boolean {
        // A message for any other conversation is dropped here. This includes every message that
        // arrives while the conversation is Loading or Error, because only a Success result counts
        // as current.
        if (!isCurrentConversation(conversationId)) return false
        return withContext(defaultDispatcher) {
            // Outgoing messages of these two direction types are never added to the list, yet the
            // call still reports true, the same as a handled message.
            if (chatMessage.directionType == "initial-out" || chatMessage.directionType == "followup-out") return@withContext true
            val newMessages = splitMessages(chatMessage)
            // The list is changed under its lock, as messages and satisfactions may arrive at once.
            synchronized(_chatMessages) {
                // This is a snapshot taken before the loop, so each split piece is checked only
                // against messages that were already shown. Pieces added by this call are not
                // compared with each other.
                val currentChatMessages = _chatMessages.toList()
                newMessages.forEach { newMsg ->
                    val isMessageExists = currentChatMessages.any {
                        it is KusSplitChatMessage && it.id == newMsg.id
                    }
                    if (!isMessageExists) {
                        _chatMessages.add(newMsg)
                    }
                }
                // The posted value wraps the same mutable list that later calls change, not a copy
                // of it, so readers copy it under its lock.
                _chatMessagesList.postValue(KusResult.Success(_chatMessages))
            }
            return@withContext true
        }
    }

    override fun onConversationMerged(source: KusConversation, target: KusConversation) {
        if (isCurrentConversation(source.id)) _currentConversation.postValue(
            KusResult.Success(source)
        )
    }

    override suspend fun submitSatisfactionRating(
        conversationSatisfactionId: String,
        rating: Int,
        conversationId: String
    ): KusResult<KusSatisfaction?> = chatProvider.submitSatisfactionForm(
        conversationSatisfactionId,
        KusSatisfactionNetworkPostBody(rating = rating),
        conversationId
    ).also { result -> result.dataOrNull?.let { onSatisfactionReceived(conversationId, it) } }

    private fun isCurrentConversation(conversationId: String): Boolean {
        val current = _currentConversation.value
        return current is KusResult.Success && current.data.id == conversationId
    }

    private fun getCurrentConversationId(): String? {
        return _currentConversation.value?.dataOrNull?.id
    }

    suspend fun splitMessages(chatMessage: KusChatMessage): List<KusSplitChatMessage> =
        withContext(defaultDispatcher) {
            var i = 0
            val splitChatMessages: MutableList<KusSplitChatMessage> = mutableListOf()
            // If message has template data, we are only adding that to text chat message
            chatMessage.template?.let { splitChatMessages.add(chatMessage.getSplitMessage(it.messageBody, i++)); return@withContext splitChatMessages }
            chatMessage.body?.trim()?.takeIf { it.isNotBlank() }?.let { body ->
                var prevRangeIndex = 0
                // The body is cut into alternating text and image pieces in their original order.
                // One counter i numbers every piece, attachments included, so ids stay unique
                // within a message.
                imageRegex.findAll(body).forEach { matchResult ->
                    val range = matchResult.range
                    val bodyImage = matchResult.value

                    if (range.first > prevRangeIndex) {
                        val subStringValue = body.getSubstring(prevRangeIndex, range.first)
                        if (subStringValue != null) {
                            splitChatMessages.add(
                                chatMessage.getSplitMessage(
                                    subStringValue, i++
                                )
                            )
                        }
                    }
                    // If no URL is found inside the matched image text, that match produces no
                    // piece. Its characters are still skipped, because prevRangeIndex advances
                    // regardless.
                    bodyImage.getImageSubstring()?.let { subString ->
                        splitChatMessages.add(
                            chatMessage.getSplitMessage(
                                subString, i++, subString
                            )
                        )
                    }
                    // Regex ranges are inclusive, so the next text piece starts one character
                    // after the match. For example, a match over 4..12 leaves text from 0 to 4
                    // before it and resumes at 13.
                    prevRangeIndex = range.last + 1
                }
                if (prevRangeIndex < body.length) {
                    val substr = body.getSubstring(prevRangeIndex, body.length)
                    if (substr != null) {
                        splitChatMessages.add(
                            chatMessage.getSplitMessage(substr, i++)
                        )
                    }
                }
            }
            // Attachment pieces use ":" as the separator, while text and image pieces use "_". For
            // example, two text pieces and one attachment give id_0, id_1 and id:2.
            chatMessage.attachments?.forEach { attachment ->
                splitChatMessages.add(
                    chatMessage.asSplitMessage(
                        "${chatMessage.id}:${i++}", body = null, attachment = attachment
                    )
                )
            }

            return@withContext splitChatMessages
        }

    /**
     * Pieces that are only whitespace become null, so the text between two adjacent images creates
     * no empty bubble.
     */
    private fun String.getSubstring(startIndex: Int, endIndex: Int): String? =
        substring(startIndex, endIndex).trim().takeIf { it.isNotBlank() }

    /**
     * Backslashes are removed before the URL search, so escaped characters inside the matched text
     * do not end the URL early.
     */
    private fun String.getImageSubstring(): String? =
        replace("\\", "").run { urlRegex.find(this)?.value }

    private suspend fun KusChatMessage.getSplitMessage(
        body: String?, count: Int, imageLink: String? = null
    ) = asSplitMessage(
        id = "${id}_$count",
        body = body,
        imageLink = imageLink,
        sentByUser = sentByUser ?: getOrgAsUser()
    )

    private fun resetAgentTypingTimer(typingIndicator: KusTypingIndicator?) {
        if (typingIndicator == null) return
        // A cancelled Timer cannot schedule tasks again, which is why a new one is made below. Any
        // status other than STARTED leaves the typing indicator with no timeout pending.
        _agentTypingIndicatorTimer.cancel()
        _agentTypingIndicator.postValue(typingIndicator)
        if (typingIndicator.status == KusTypingStatus.USER_TYPING_STARTED) {
            _agentTypingIndicatorTimer = Timer()
            // If no newer indicator cancels this timer, after 5000 ms the same indicator is posted
            // again with status ENDED, so the indicator clears on its own.
            _agentTypingIndicatorTimer.schedule(object : TimerTask() {
                override fun run() {
                    _agentTypingIndicator.postValue(
                        typingIndicator.copy(
                            status = KusTypingStatus.USER_TYPING_ENDED
                        )
                    )
                }
            }, 5000)
        }
    }

    override suspend fun getOrgAsUser(): KusUser? =
        chatProvider.getChatSettings().dataOrNull?.let {
            KusUser(
                displayName = it.teamName, avatarUrl = it.teamIconUrl
            )
        }

    override suspend fun getInitialMessages(): List<KusSplitChatMessage> = withContext(defaultDispatcher) {
        val result = chatProvider.getInitialMessages()
        val chatList = mutableListOf<KusSplitChatMessage>()
        // A failed or loading result gives an empty list, not an error, so callers cannot tell a
        // failure from having no initial messages.
        if (result is KusResult.Success) {
            result.data.forEach { initialMessage ->
                chatList.addAll(splitMessages(initialMessage))
            }
        }
        chatList
    }


    private fun addSatisfaction(satisfaction: KusSatisfaction) {
        // A satisfaction is appended after the existing messages. It is never checked for
        // duplicates, so receiving it twice shows it twice.
        synchronized(_chatMessages) {
            _chatMessages.add(satisfaction)
            _chatMessagesList.postValue(KusResult.Success(_chatMessages))
        }
    }

    private fun clearChatMessages() = synchronized(_chatMessages) {
        _chatMessagesList.postValue(KusResult.Loading)
        _chatMessages.clear()
    }

    private fun replaceChatMessages(messages: List<Any>) = synchronized(_chatMessages) {
        _chatMessages.addAll(messages)
        _chatMessagesList.postValue(KusResult.Success(_chatMessages))
    }
}
