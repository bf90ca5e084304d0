/*
 * Keeps the chat settings after the first successful read. A kept success is returned without
 * switching threads; otherwise the API is called on the IO dispatcher and a success is stored. A
 * failure is logged and returned but not kept. clear drops the kept value so the next call reads
 * again.
 */
package com.dranebex.core.repository

import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [KusChatSettingRepository] reading from [service]; only a success is kept.
 */
internal class KusChatSettingRepositoryImpl(
    private val service: KusClientChatApi,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusChatSettingRepository {

    /**
     * Volatile so that a success stored on an IO thread is seen by callers on other threads. No
     * lock is taken, so two callers that both find null each call the server, and the later store
     * wins.
     */
    @Volatile
    private var chatSettings: KusResult.Success<KusChatSetting>? = null

    override suspend fun getChatSettings(): KusResult<KusChatSetting> =
        chatSettings ?: withContext(ioDispatcher) {
            try {
                // A document of another type reads as null, which Retrofit throws as an exception.
                KusResult.Success(service.getChatSettings()).also { chatSettings = it }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching chat settings ${e.localizedMessage}")
                KusResult.Error(e)
            }
        }

    override fun clear() {
        chatSettings = null
    }
}
