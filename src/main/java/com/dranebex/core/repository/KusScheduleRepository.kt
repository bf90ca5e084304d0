package com.dranebex.core.repository

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule

/**
 * Reads the business schedule that chat availability follows.
 */
interface KusScheduleRepository {
    /**
     * The business schedule named in the options (or the org's default), from the server once and
     * then from memory until [clear].
     * @return [KusResult.Success] with the [KusSchedule], else [KusResult.Error]
     */
    suspend fun getSchedule(): KusResult<KusSchedule>

    /**
     * Forgets the kept schedule so the next call reads it again.
     */
    fun clear()
}
