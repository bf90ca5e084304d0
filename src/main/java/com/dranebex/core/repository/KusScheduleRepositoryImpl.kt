/*
 * Keeps the business schedule after its first successful read, which runs on the IO dispatcher and
 * asks for the configured schedule id or the default one. A failure is logged and returned but
 * never stored. clear forces the next call back to the server.
 */
package com.dranebex.core.repository

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [KusScheduleRepository] reading the schedule [scheduleId] (the org's default when null) from
 * [service]; only a success is kept.
 */
internal class KusScheduleRepositoryImpl(
    private val service: KusClientChatApi,
    private val scheduleId: String?,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusScheduleRepository {

    @Volatile
    private var schedule: KusResult.Success<KusSchedule>? = null

    override suspend fun getSchedule(): KusResult<KusSchedule> =
        schedule ?: withContext(ioDispatcher) {
            try {
                // When scheduleId is null, DEFAULT_SCHEDULE_ID is sent instead, so the request
                // always names some schedule.
                KusResult.Success(service.getSchedule(scheduleId ?: DEFAULT_SCHEDULE_ID))
                    .also { schedule = it }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching business schedule ${e.localizedMessage}")
                // The error is returned without setting schedule, so the next call tries the
                // server again instead of repeating this failure.
                KusResult.Error(e)
            }
        }

    override fun clear() {
        schedule = null
    }

    private companion object {
        const val DEFAULT_SCHEDULE_ID = "default"
    }
}
