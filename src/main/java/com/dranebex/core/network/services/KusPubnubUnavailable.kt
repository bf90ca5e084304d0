package com.dranebex.core.network.services

import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.pubnub.KusPresenceEvent

/**
 * The real-time side when none is available: it never subscribes, each call that answers a
 * result answers an error, and the others do nothing.
 */
internal object KusPubnubUnavailable : KusPubnubApi {
    private fun <T> unavailable(): KusResult<T> =
        KusResult.Error(KusApplicationException("The real-time service is not available"))

    override fun channelIdFromChannelName(channelName: String) = channelName.substringAfter(".convo-")
    override suspend fun initAndSubscribe() = false
    override suspend fun checkOrSubscribe() = Unit
    override fun sendPresenceActivity(presence: KusPresenceEvent) = Unit
    override fun subscribeChannel(name: String) = Unit
    override suspend fun getChatHistory(channelName: String) = unavailable<List<Any>>()
    override suspend fun storeReadReceipt(channelName: String) = unavailable<Boolean>()
    override suspend fun fetchUnreadCountMap() = emptyMap<String, Int>()
    override suspend fun registerDeviceToken(deviceToken: String) = unavailable<Boolean>()
    override suspend fun deregisterDeviceForPushNotifications() = unavailable<Boolean>()
    override suspend fun sendTypingStatus(typingStatus: KusTypingStatus, channelName: String) = unavailable<Boolean>()
    override suspend fun addSatisfactionRating(satisfaction: KusSatisfaction, channelName: String) = Unit
    override suspend fun markAsDelivered(messageTimetoken: Long, channelName: String) = Unit
    override suspend fun fetchMessagesWithoutDeliveryAction(channelName: String): Pair<String, List<KusChatMessage?>>? = null
    override suspend fun fetchAllChannelList() = unavailable<List<String>>()
    override suspend fun fetchActiveChannelList() = unavailable<List<String>>()
    override fun resetPubnub() = Unit
}
