/*
 * Fetches users on the IO dispatcher and stores each successful result in a concurrent map under
 * the requested id. Later calls for that id return the stored user without a request. Failures are
 * logged and returned but never stored, and no method here empties the map.
 */
package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * [KusUserRepository] reading from [service]; every user read is kept by id.
 */
internal class KusUserRepositoryImpl(
    private val service: KusClientChatApi,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusUserRepository {

    private val users = ConcurrentHashMap<String, KusUser>()

    override suspend fun getUser(userId: String): KusResult<KusUser> =
        users[userId]?.let { KusResult.Success(it) } ?: withContext(ioDispatcher) {
            try {
                // The user is stored under userId, the key that was asked for, not under an id
                // read from the returned user.
                KusResult.Success(service.getUser(userId).also { users[userId] = it })
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching user $userId ${e.localizedMessage}")
                KusResult.Error(e)
            }
        }
}
