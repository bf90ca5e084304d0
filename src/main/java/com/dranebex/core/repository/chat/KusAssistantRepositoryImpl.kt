/*
 * Supplies a chat assistant fetched over the network and posts user messages to it. getAssistant
 * returns the stored result or calls fetchAssistant, which stores only a successful fetch. That
 * one stored result is returned for any assistantId until clear resets it. postAssistantMessage
 * resolves the assistant through getAssistant, builds the post body and sends it on the IO
 * dispatcher.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusAssistantInitNetworkPostBody
import com.dranebex.core.models.chat.KusAssistantMessageNetworkPostBody
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusKbLastDeflectionData
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementation of [KusAssistantRepository]
 * Fetches the assistant from the provided [service] and caches it until [clear] is called
 */
class KusAssistantRepositoryImpl constructor(
    private val service: KusClientChatApi,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : KusAssistantRepository {

    /**
     * Holds only a KusResult.Success, never an Error, so a failed fetch is retried on the next
     * call.
     */
    private var assistant: KusResult<KusAssistant>? = null

    override suspend fun getAssistant(assistantId: String): KusResult<KusAssistant> {
        return assistant ?: fetchAssistant(assistantId = assistantId)
    }

    private suspend fun fetchAssistant(
        assistantId: String,
    ): KusResult<KusAssistant> {
        return withContext(ioDispatcher) {
            // The cache is checked again after switching to the IO dispatcher, so a result stored
            // by another call in the meantime is reused instead of fetched twice.
            assistant ?: try {
                KusLog.kusLogDebug("Fetching Chat Assistant from server")
                val body = KusAssistantInitNetworkPostBody(assistantId = assistantId)
                val response = service.getAssistant(body = body)
                val result = KusResult.Success(response)
                assistant = result
                result
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching Chat Assistant from server ${e.localizedMessage}")
                KusResult.Error(e)
            }
        }
    }

    override suspend fun postAssistantMessage(
        body: String,
        messageAction: KusMessageAction?,
        conversationId: String,
        assistantId: String,
        isInitialMessage: Boolean,
        lastDeflectionData: KusKbLastDeflectionData?,
    ): KusResult<KusChatMessage> {
        // Throws only when both values are missing. For example, body "" with conversationId "c1"
        // passes, while a blank body with an empty conversationId throws.
        if (body.isNullOrBlank() && conversationId.isNullOrEmpty()) {
            throw KusApplicationException("Error sending assistant message. ConversationId or Message cannot be null or empty")
        }

        // Get Assistant from server or cache
        val assistant = getAssistant(assistantId = assistantId).dataOrNull
        // A failed or empty assistant lookup is returned as an Error result rather than thrown.
        if (assistant == null) {
            // Assistant with the given id could not be retrieved
            val exception =
                KusApplicationException("Error while sending message to Assistant - Assitant with id $assistantId not found")
            return KusResult.Error(exception)
        }
        // Build the Assistant Message
        val message = KusAssistantMessageNetworkPostBody(
            assistant = if (isInitialMessage) assistant.id else null,
            dialog = if (isInitialMessage) assistant.dialog else null,
            node = if (isInitialMessage) assistant.node else null,
            initialMessages = if (isInitialMessage) assistant.initialMessages else null,
            session = conversationId,
            body = messageAction?.displayText ?: body,
            lastDeflection = lastDeflectionData,
            payload = messageAction?.value
        )
        // Assistant id, dialog, node and initialMessages are sent only when isInitialMessage is
        // true. A messageAction's displayText replaces body and its value becomes the payload.
        // Request failures are logged and returned as KusResult.Error.
        return withContext(ioDispatcher) {
            try {
                KusResult.Success(service.postAssistantMessage(body = message))
            } catch (e: Exception) {
                KusLog.kusLogError("Error while sending message to Assistant ${e.localizedMessage}")
                KusResult.Error(e)
            }
        }
    }

    /**
     * The next getAssistant call fetches from the server again.
     */
    override fun clear() {
        assistant = null
    }
}
