package com.dranebex.core.repository

import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult

/**
 * Reads the org's chat settings.
 */
interface KusChatSettingRepository {
    /**
     * The chat settings, from the server once and then from memory until [clear].
     * @return [KusResult.Success] with the [KusChatSetting], else [KusResult.Error]
     */
    suspend fun getChatSettings(): KusResult<KusChatSetting>

    /**
     * Forgets the kept settings so the next call reads them again.
     */
    fun clear()
}
