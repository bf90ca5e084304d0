// Small in-process replacement of the real-time messaging SDK (not served here, network unreachable): only the members the project calls.
package com.pubnub.api

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.pubnub.api.enums.PNStatusCategory
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.history.PNFetchMessageItem
import com.pubnub.api.models.consumer.history.PNFetchMessagesResult
import com.pubnub.api.models.consumer.history.PNHistoryItemResult
import com.pubnub.api.models.consumer.history.PNHistoryResult
import com.pubnub.api.models.consumer.history.PNMessageCountResult
import com.pubnub.api.models.consumer.message_actions.PNMessageAction
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult

/**
 * The one store of the process: stored messages per channel, channel groups, push registrations
 * and what each client subscribes to. State changes under its lock; listeners are called after it.
 */
internal object PubNubStore {
    private class Stored(val timetoken: Long, val publisher: String, val message: JsonElement) {
        val actions = mutableListOf<PNMessageAction>()
    }

    private class Subscription {
        val channels = mutableSetOf<String>()
        val groups = mutableSetOf<String>()
        val presence = mutableSetOf<String>()
    }

    private val gson = Gson()
    private val messages = HashMap<String, MutableList<Stored>>()
    private val groups = HashMap<String, MutableSet<String>>()
    private val pushRegistrations = HashMap<String, MutableSet<String>>()
    private val subscriptions = LinkedHashMap<PubNub, Subscription>()
    private var lastTimetoken = 0L

    /** Next timetoken: ten-thousandths of a millisecond since the epoch, strictly increasing. */
    private fun nextTimetoken(): Long {
        lastTimetoken = maxOf(System.currentTimeMillis() * 10_000, lastTimetoken + 1)
        return lastTimetoken
    }

    /** Gives [message] a timetoken, stores it if [store], and delivers it as a message or [signal]. */
    fun publish(from: PubNub, channel: String, message: Any, store: Boolean, signal: Boolean): Long {
        val json = if (message is JsonElement) message.deepCopy() else gson.toJsonTree(message)
        if (json.isJsonNull) throw PubNubException("Message is not serialisable")
        val publisher = from.configuration.uuid
        val (timetoken, receivers) = synchronized(this) {
            val timetoken = nextTimetoken()
            if (store) messages.getOrPut(channel) { mutableListOf() } += Stored(timetoken, publisher, json)
            timetoken to subscriptions.mapNotNull { (client, s) ->
                when {
                    channel in s.channels -> client to null
                    else -> s.groups.firstOrNull { channel in groups[it].orEmpty() }?.let { client to it }
                }
            }
        }
        // Listeners run here on the publishing thread, before publish returns. The SDK instead
        // delivers to other clients through their own subscribe connections, on its threads.
        for ((client, group) in receivers) client.deliver {
            if (signal) it.signal(client, PNSignalResult(channel, group, timetoken, publisher, json))
            else it.message(client, PNMessageResult(channel, group, timetoken, publisher, json))
        }
        return timetoken
    }

    /** Adds to what [client] receives, then reports it connected and sends joins to presence subscribers. */
    fun subscribe(client: PubNub, channels: List<String>, channelGroups: List<String>, withPresence: Boolean) {
        if (channels.isEmpty() && channelGroups.isEmpty()) return
        val joins = synchronized(this) {
            val s = subscriptions.getOrPut(client) { Subscription() }
            s.groups += channelGroups
            if (withPresence) s.presence += channels
            channels.filter { s.channels.add(it) }.flatMap { presenceEvents("join", client, it) }
        }
        client.deliver { it.status(client, PNStatus(PNStatusCategory.PNConnectedCategory, false)) }
        joins.forEach { it() }
    }

    /** Removes [channels] and [channelGroups] (null: all) from what [client] receives, sending leaves. */
    fun unsubscribe(client: PubNub, channels: List<String>?, channelGroups: List<String>?) {
        // No status reaches the client's listeners on unsubscribe. The SDK reports an unsubscribe
        // with a status of category PNAcknowledgmentCategory.
        val leaves = synchronized(this) {
            val s = subscriptions[client] ?: return
            val left = (channels ?: s.channels.toList()).filter { s.channels.remove(it) }
            s.presence -= left.toSet()
            s.groups -= (channelGroups ?: s.groups.toList()).toSet()
            if (s.channels.isEmpty() && s.groups.isEmpty()) subscriptions -= client
            left.flatMap { presenceEvents("leave", client, it) }
        }
        leaves.forEach { it() }
    }

    /** Deliveries of [event] of [client] on [channel] to the clients subscribed to its presence. */
    private fun presenceEvents(event: String, client: PubNub, channel: String): List<() -> Unit> {
        val occupancy = subscriptions.values.count { channel in it.channels }
        val result = PNPresenceEventResult(event, client.configuration.uuid, channel, occupancy, nextTimetoken())
        return subscriptions.filter { channel in it.value.presence }.keys.map { receiver ->
            { receiver.deliver { it.presence(receiver, result) } }
        }
    }

    private fun stored(channel: String, count: Int) = messages[channel].orEmpty().takeLast(count)

    fun history(channel: String, count: Int, includeTimetoken: Boolean) = synchronized(this) {
        PNHistoryResult(stored(channel, count).map {
            PNHistoryItemResult(it.message, it.timetoken.takeIf { includeTimetoken })
        })
    }

    fun fetch(channels: List<String>, count: Int, withActions: Boolean) = synchronized(this) {
        PNFetchMessagesResult(channels.associateWith { channel ->
            stored(channel, count).map { m ->
                val actions = m.actions.groupBy { it.type }.mapValues { (_, byType) ->
                    byType.groupBy { it.value }.mapValues { (_, list) ->
                        list.map { PNFetchMessageItem.Action(it.uuid!!, it.actionTimetoken.toString()) }
                    }
                }
                PNFetchMessageItem(m.publisher, m.message, m.timetoken, actions.takeIf { withActions })
            }
        }.filterValues { it.isNotEmpty() })
    }

    fun counts(channels: List<String>, timetokens: List<Long>) = synchronized(this) {
        PNMessageCountResult(channels.withIndex().associate { (i, channel) ->
            val after = timetokens.getOrElse(i) { timetokens[0] }
            channel to messages[channel].orEmpty().count { it.timetoken > after }.toLong()
        })
    }

    fun addAction(channel: String, action: PNMessageAction, uuid: String) = synchronized(this) {
        val message = messages[channel]?.find { it.timetoken == action.messageTimetoken }
            ?: throw PubNubException("No message ${action.messageTimetoken} in $channel")
        if (message.actions.any { it.type == action.type && it.value == action.value && it.uuid == uuid }) {
            throw PubNubException("Action already added")
        }
        PNMessageAction(action.type, action.value, action.messageTimetoken).apply {
            this.uuid = uuid
            actionTimetoken = nextTimetoken()
            message.actions += this
        }
    }

    /** Adds [channels] to [group] and returns its channels. */
    fun group(group: String, channels: List<String>) = synchronized(this) {
        if (channels.isNotEmpty()) groups.getOrPut(group) { linkedSetOf() } += channels
        groups[group].orEmpty().toList()
    }

    /** Adds or removes push registrations of [device] on [channels]. */
    fun push(device: String, channels: List<String>, add: Boolean) = synchronized(this) {
        // Registrations are only recorded, and publish never reads them. So no push notification
        // is ever sent, whereas the service forwards push payloads to registered devices.
        val registered = pushRegistrations.getOrPut(device) { mutableSetOf() }
        if (add) registered += channels else registered -= channels.toSet()
    }
}
