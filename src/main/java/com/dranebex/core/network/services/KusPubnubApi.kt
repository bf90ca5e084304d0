package com.dranebex.core.network.services

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.pubnub.KusPresenceEvent

/**
 * The real-time (PubNub) side of the chat: subscriptions, history, typing, receipts, unread counts
 * and push registration. Failures come back as [KusResult.Error] (or null / empty), never thrown.
 */
interface KusPubnubApi {
    /**
     * The conversation id a conversation channel's name ends with.
     */
    fun channelIdFromChannelName(channelName: String): String

    /**
     * Resets, then authorises and subscribes the customer's channels when chat is enabled and a
     * tracking token exists.
     * @return true when subscribed
     */
    suspend fun initAndSubscribe(): Boolean

    /**
     * Runs [initAndSubscribe] unless already initialised.
     */
    suspend fun checkOrSubscribe()

    /**
     * The meta channel of the conversation [channelId], where its read receipts are stored.
     */
    fun metaChannelName(channelId: String): String

    /**
     * Joins or leaves the customer's presence channel.
     */
    fun sendPresenceActivity(presence: KusPresenceEvent)

    /**
     * Subscribes one more channel.
     */
    fun subscribeChannel(name: String)

    /**
     * The chat messages and satisfactions stored on [channelName], in history order.
     */
    suspend fun getChatHistory(channelName: String): KusResult<List<Any>>

    /**
     * Publishes a read receipt on a conversation's meta [channelName].
     */
    suspend fun storeReadReceipt(channelName: String): KusResult<Boolean>

    /**
     * The unread message count of each open conversation, by conversation id.
     */
    suspend fun fetchUnreadCountMap(): Map<String, Int>

    /**
     * Registers [deviceToken] for push notifications when the org has push enabled.
     */
    suspend fun registerDeviceToken(deviceToken: String): KusResult<Boolean>

    /**
     * Removes the current device token from push notifications.
     */
    suspend fun deregisterDeviceForPushNotifications(): KusResult<Boolean>

    /**
     * Signals [typingStatus] on a conversation's shared [channelName].
     */
    suspend fun sendTypingStatus(typingStatus: KusTypingStatus, channelName: String): KusResult<Boolean>

    /**
     * Publishes a submitted [satisfaction] on a conversation's [channelName].
     */
    suspend fun addSatisfactionRating(satisfaction: KusSatisfaction, channelName: String)

    /**
     * Marks the message of [messageTimetoken] on [channelName] delivered.
     */
    suspend fun markAsDelivered(messageTimetoken: Long, channelName: String)

    /**
     * The conversation id of [channelName] with its agent messages that have no delivery mark yet
     * (null where one could not be read), or null on failure.
     */
    suspend fun fetchMessagesWithoutDeliveryAction(channelName: String): Pair<String, List<KusChatMessage?>>?

    /**
     * The conversation channels of the customer's channel group.
     */
    suspend fun fetchAllChannelList(): KusResult<List<String>>

    /**
     * The conversation channels that are not closed; an error when there are none.
     */
    suspend fun fetchActiveChannelList(): KusResult<List<String>>

    /**
     * Unsubscribes everything and forgets the customer.
     */
    fun resetPubnub()
}
