package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusUser

/**
 * The users (agents) who take part in the customer's conversations.
 */
interface KusUserRepository {
    /**
     * The user [userId], from memory when already read, else from the server.
     * @return [KusResult.Success] with the [KusUser], else [KusResult.Error]
     */
    suspend fun getUser(userId: String): KusResult<KusUser>
}
