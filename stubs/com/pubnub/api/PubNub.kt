// Small in-process replacement of the real-time messaging SDK (not served here, network unreachable): only the members the project calls.
package com.pubnub.api

import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNLogVerbosity
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.enums.PNReconnectionPolicy
import com.pubnub.api.enums.PNStatusCategory
import com.pubnub.api.models.consumer.PNPublishResult
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.channel_group.PNChannelGroupsAddChannelResult
import com.pubnub.api.models.consumer.channel_group.PNChannelGroupsAllChannelsResult
import com.pubnub.api.models.consumer.history.PNFetchMessagesResult
import com.pubnub.api.models.consumer.history.PNHistoryResult
import com.pubnub.api.models.consumer.history.PNMessageCountResult
import com.pubnub.api.models.consumer.message_actions.PNMessageAction
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** Client settings; keys and connection settings are kept but not checked. */
class PNConfiguration {
    var publishKey: String = ""
    var subscribeKey: String = ""
    var uuid: String = "pn-${UUID.randomUUID()}"
    var authKey: String = ""
    var secure: Boolean = true
    var logVerbosity: PNLogVerbosity = PNLogVerbosity.NONE
    var reconnectionPolicy: PNReconnectionPolicy = PNReconnectionPolicy.NONE
    var maximumReconnectionRetries: Int = -1
}

/** Why a call failed; handed to the callback in [PNStatus.exception]. */
class PubNubException(val errorMessage: String?) : Exception(errorMessage)

/**
 * A prepared call. [async] runs it on the calling thread and then invokes [async]'s callback there:
 * with the result and a non-error status, or with null and an error status.
 * [Input] only mirrors the real SDK's signature.
 */
class Endpoint<Input, Output> internal constructor(private val call: () -> Output) {
    /**
     * Unlike the real SDK, which makes a network request and calls back on a worker thread, this
     * runs the call and the callback on the calling thread before it returns.
     */
    fun async(callback: (result: Output?, status: PNStatus) -> Unit) {
        val result = try {
            call()
        } catch (e: Exception) {
            val exception = e as? PubNubException ?: PubNubException(e.message ?: e.toString())
            // Every failure gets PNBadRequestCategory here, while the real SDK picks the category
            // from the failure, such as PNTimeoutCategory.
            callback(null, PNStatus(PNStatusCategory.PNBadRequestCategory, true, exception))
            return
        }
        callback(result, PNStatus(PNStatusCategory.PNAcknowledgmentCategory, false))
    }
}

/**
 * A client. All clients of the process share [PubNubStore]; listeners of subscribed clients get
 * messages, signals and presence events on the thread that caused them, before that call returns.
 */
class PubNub(val configuration: PNConfiguration) {
    private val listeners = CopyOnWriteArrayList<SubscribeCallback>()

    /** Adds a listener for messages, signals, presence events and subscribe statuses. */
    fun addListener(listener: SubscribeCallback) {
        listeners += listener
    }

    /** Starts receiving from [channels] and [channelGroups]; [withPresence] adds joins and leaves of [channels]. */
    fun subscribe(
        channels: List<String> = emptyList(),
        channelGroups: List<String> = emptyList(),
        withPresence: Boolean = false
    ) = PubNubStore.subscribe(
        this, channels.filter { it.isNotBlank() }, channelGroups.filter { it.isNotBlank() }, withPresence
    )

    /** Stops receiving from [channels] and [channelGroups]. */
    fun unsubscribe(channels: List<String> = emptyList(), channelGroups: List<String> = emptyList()) =
        PubNubStore.unsubscribe(this, channels, channelGroups)

    /** Stops receiving from everything. */
    fun unsubscribeAll() = PubNubStore.unsubscribe(this, null, null)

    /** Stores [message] (unless [shouldStore] is false) and delivers it to subscribers of [channel]. */
    fun publish(channel: String, message: Any, shouldStore: Boolean? = null): Endpoint<Any, PNPublishResult> =
        Endpoint { PNPublishResult(PubNubStore.publish(this, channel(channel), message, shouldStore != false, false)) }

    /** Delivers [message] to subscribers of [channel] without storing it. */
    fun signal(channel: String, message: Any): Endpoint<Any, PNPublishResult> =
        Endpoint { PNPublishResult(PubNubStore.publish(this, channel(channel), message, false, true)) }

    /** The last [count] (1 to 100) stored messages of [channel], oldest first. */
    fun history(channel: String, count: Int = 100, includeTimetoken: Boolean = false): Endpoint<Any, PNHistoryResult> =
        Endpoint { PubNubStore.history(channel(channel), count.coerceIn(1, 100), includeTimetoken) }

    /**
     * The last [maximumPerChannel] stored messages of each channel, oldest first: at most 100 for one
     * channel, 25 for several or with [includeMessageActions], which allows one channel only.
     */
    fun fetchMessages(
        channels: List<String>,
        maximumPerChannel: Int = 0,
        includeMessageActions: Boolean = false
    ): Endpoint<Any, PNFetchMessagesResult> = Endpoint {
        require(channels.isNotEmpty()) { "No channels" }
        require(!includeMessageActions || channels.size == 1) { "Message actions need exactly one channel" }
        val limit = if (includeMessageActions || channels.size > 1) 25 else 100
        val count = if (maximumPerChannel in 1..limit) maximumPerChannel else limit
        PubNubStore.fetch(channels.map(::channel), count, includeMessageActions)
    }

    /** Number of stored messages after the timetoken of each channel (one timetoken serves all). */
    fun messageCounts(channels: List<String>, channelsTimetoken: List<Long>): Endpoint<Any, PNMessageCountResult> =
        Endpoint {
            require(channels.isNotEmpty() && (channelsTimetoken.size == 1 || channelsTimetoken.size == channels.size)) {
                "Need channels and one timetoken or one per channel"
            }
            PubNubStore.counts(channels.map(::channel), channelsTimetoken)
        }

    /** Adds [messageAction] to the stored message of [channel] it names; fails on a missing message or a duplicate. */
    fun addMessageAction(channel: String, messageAction: PNMessageAction): Endpoint<Any, PNMessageAction> =
        Endpoint { PubNubStore.addAction(channel(channel), messageAction, configuration.uuid) }

    /** The channels of [channelGroup] (none if it does not exist). */
    fun listChannelsForChannelGroup(channelGroup: String): Endpoint<Any, PNChannelGroupsAllChannelsResult> =
        Endpoint { PNChannelGroupsAllChannelsResult(PubNubStore.group(channel(channelGroup), emptyList())) }

    /** Adds [channels] to [channelGroup], creating it. */
    fun addChannelsToChannelGroup(
        channels: List<String>,
        channelGroup: String
    ): Endpoint<Any, PNChannelGroupsAddChannelResult> = Endpoint {
        require(channels.isNotEmpty()) { "No channels" }
        PubNubStore.group(channel(channelGroup), channels.map(::channel))
        PNChannelGroupsAddChannelResult()
    }

    /** Registers device [deviceId] for push on [channels]. */
    fun addPushNotificationsOnChannels(
        pushType: PNPushType,
        channels: List<String>,
        deviceId: String
    ): Endpoint<Any, PNPushAddChannelResult> = Endpoint {
        // Registrations are only recorded, and published messages never reach devices, unlike the
        // real service.
        PubNubStore.push(device(pushType, channels, deviceId), channels, true)
        PNPushAddChannelResult()
    }

    /** Removes device [deviceId] from push on [channels]. */
    fun removePushNotificationsFromChannels(
        pushType: PNPushType,
        channels: List<String>,
        deviceId: String
    ): Endpoint<Any, PNPushRemoveChannelResult> = Endpoint {
        PubNubStore.push(device(pushType, channels, deviceId), channels, false)
        PNPushRemoveChannelResult()
    }

    /** Calls [event] on each listener; a listener's exception is printed and does not stop the others. */
    internal fun deliver(event: (SubscribeCallback) -> Unit) = listeners.forEach {
        try {
            event(it)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun channel(name: String) = name.also { if (it.isBlank()) throw PubNubException("Channel missing") }

    private fun device(pushType: PNPushType, channels: List<String>, deviceId: String): String {
        if (deviceId.isBlank()) throw PubNubException("Device id missing")
        require(channels.isNotEmpty()) { "No channels" }
        channels.forEach(::channel)
        return "$pushType/$deviceId"
    }
}
