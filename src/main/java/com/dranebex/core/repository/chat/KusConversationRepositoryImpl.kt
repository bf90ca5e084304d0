/*
 * Sends each conversation request through call, which runs it on the IO dispatcher and turns any
 * exception into a logged error. Every conversation returned by a fetch, list, create or end
 * request is stored in a map by its id. getConversation answers from that map first, so it returns
 * the last version any of these requests produced until clear empties the map. Satisfaction
 * submissions also go through call but do not touch the map.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.api.KusConversationNetworkPostBody
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * [KusConversationRepository] reading from [service]; every conversation read is kept by id.
 */
internal class KusConversationRepositoryImpl(
    private val service: KusClientChatApi,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusConversationRepository {

    /**
     * A concurrent map, because keep runs on IO threads while getConversation and clear can run on
     * the callers' threads.
     */
    private val conversations = ConcurrentHashMap<String, KusConversation>()

    override suspend fun getConversation(conversationId: String): KusResult<KusConversation> =
        conversations[conversationId]?.let { KusResult.Success(it) }
            ?: call("fetching conversation $conversationId") {
                // keep runs inside the block, so only a successful response is stored; if the
                // request throws, nothing is stored.
                service.getConversation(conversationId).also { keep(it) }
            }

    override suspend fun getConversations(): KusResult<List<KusConversation>> =
        call("fetching conversations") { service.getConversations().onEach { keep(it) } }

    override suspend fun createConversation(brandId: String?): KusResult<KusConversation> =
        call("creating conversation") {
            service.createConversation(KusConversationNetworkPostBody(brandId)).also { keep(it) }
        }

    override suspend fun endConversation(conversationId: String): KusResult<KusConversation> =
        call("ending conversation $conversationId") {
            service.endConversation(conversationId).also { keep(it) }
        }

    override suspend fun submitSatisfaction(
        satisfactionId: String,
        body: KusSatisfactionNetworkPostBody,
    ): KusResult<KusSatisfaction> =
        call("submitting satisfaction $satisfactionId") { service.submitSatisfaction(satisfactionId, body) }

    override fun clear() {
        conversations.clear()
    }

    private fun keep(conversation: KusConversation) {
        conversations[conversation.id] = conversation
    }

    /**
     * Runs [block] on the IO dispatcher; an exception is logged and returned as an error.
     */
    private suspend fun <T> call(what: String, block: suspend () -> T): KusResult<T> =
        withContext(ioDispatcher) {
            try {
                // Because block runs inside withContext, callers can be on any dispatcher, and
                // nothing is stored when block throws.
                KusResult.Success(block())
            } catch (e: Exception) {
                KusLog.kusLogError("Error while $what ${e.localizedMessage}")
                KusResult.Error(e)
            }
        }
}
