/*
 * Wraps the PubNub SDK for the chat feature: initAndSubscribe resets state, loads chat settings,
 * resolves the customer and org ids, calls the backend auth endpoint, builds a client from the
 * shared key set (plus a push client from the first org key set when one exists), and subscribes
 * to the customer's channels. Every channel name is built from _orgId and _customerId, so those
 * must be set by shouldInitialisePubnub before any name is used. The public operations call SDK
 * endpoints through await, which turns the callback into a suspending call that yields null on an
 * error status. Most of them run on ioDispatcher and report failure as KusResult.Error, a null, an
 * empty map, or a log line.
 */
package com.dranebex.core.network.services

import android.content.Context
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.DranebexCore
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusReadReceipt
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.models.pubnub.asChatMessage
import com.dranebex.core.models.pubnub.asList
import com.dranebex.core.models.pubnub.asListOfClosedConversation
import com.dranebex.core.network.api.KusPubNubAuthBody
import com.dranebex.core.network.api.KusPubnubDranebexApi
import com.dranebex.core.repository.KusChatSettingRepository
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.utils.helpers.KusSharedPreferences
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusLogOptions
import com.pubnub.api.Endpoint
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.enums.PNLogVerbosity
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.enums.PNReconnectionPolicy
import com.pubnub.api.enums.PNStatusCategory
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.message_actions.PNMessageAction
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Implements KusPubnubApi. Its state lives in mutable fields with no locking, so callers are
 * expected to sequence initialisation, reset and the other calls themselves.
 */
internal class KusPubnubService(
    private val context: Context,
    private val moshi: Moshi,
    private val trackingTokenRepository: KusTrackingTokenRepository,
    private val chatSettingRepository: KusChatSettingRepository,
    private val service: KusPubnubDranebexApi,
    private val sharedPreferences: KusSharedPreferences,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : KusPubnubApi {

    /**
     * Main client, created in createPNInstances. Methods that touch it without an isInitialized
     * check expect initialisation to have run first.
     */
    private lateinit var _pubnub: PubNub
    /**
     * Push-only client, created only when the chat settings carry at least one org key set. The
     * push register and deregister methods check isInitialized before using it.
     */
    private lateinit var _pushNotificationPubnub: PubNub
    /**
     * Set by shouldInitialisePubnub and cleared by resetPubnub. sendTypingStatus refuses to run
     * while it is null.
     */
    private var _customerId: String? = null
    private var _orgId: String? = null
    /**
     * Stops a repeated ONLINE event from subscribing to the presence channel twice.
     */
    private var isSubscribedToPresenceChannel = false
    /**
     * Read by checkOrSubscribe to decide whether a full re-initialisation is needed.
     * subscribePubnub can set it back to false after initializePubnub has set it to true.
     */
    private var isInitialised = false
    /**
     * Copied into each PNConfiguration, so it must hold the customer id before createPNInstances
     * runs. It falls back to "system" when no customer id is known.
     */
    private var uuid = "system"

    /**
     * For example, with _orgId "o1" and _customerId "c9" this gives "ext-convo-group-o1.cust-c9".
     * The conversation channels are listed from this group.
     */
    private fun channelGroupName() =
        "ext-convo-group-$_orgId.cust-$_customerId"

    private fun pushChannelName() =
        "ext-push-$_orgId.cust-$_customerId"

    /**
     * Subscribed with presence only while the customer is ONLINE (see sendPresenceActivity).
     */
    private fun presenceChannelName() =
        "shrd-cust-$_orgId.cust-$_customerId"

    /**
     * With ids "o1" and "c9" and channelId "42", this gives "ext-meta-convo-o1.cust-c9.convo-42".
     */
    override fun metaChannelName(channelId: String) =
        "ext-meta-convo-$_orgId.cust-$_customerId.convo-$channelId"

    /**
     * Its history holds the closed-conversation entries that fetchActiveChannelList subtracts from
     * the group's channels.
     */
    private fun customerMetaChannelName() =
        "ext-meta-cust-$_orgId.cust-$_customerId"

    // Replaces the leading "ext" of a conversation channel name
    private fun metaChannelNameFromChannelName(channelName: String): String =
        channelName.replaceRange(0, 3, "ext-meta")

    /**
     * Swaps the first three characters for "shrd", so "ext-convo-o1.cust-c9.convo-42" becomes
     * "shrd-convo-o1.cust-c9.convo-42". The result is only meaningful when the name starts with
     * "ext".
     */
    private fun sharedChannelNameFromChannelName(channelName: String): String =
        channelName.replaceRange(0, 3, "shrd")

    /**
     * "ext-convo-o1.cust-c9.convo-42" gives "42". A name without ".convo-" comes back whole,
     * because that is substringAfter's default when the delimiter is missing.
     */
    override fun channelIdFromChannelName(channelName: String): String =
        channelName.substringAfter(".convo-")

    override suspend fun initAndSubscribe() = withContext(ioDispatcher) {
        // Clears the ids and unsubscribes any previous client first, so a failed attempt below
        // leaves the service uninitialised rather than half-configured.
        resetPubnub()
        // A failed settings fetch ends here with false, before any id is resolved.
        val chatSettings =
            chatSettingRepository.getChatSettings().dataOrNull ?: return@withContext false
        return@withContext if (shouldInitialisePubnub(chatSettings)) {
            initializePubnub(chatSettings)
        } else false
    }

    /**
     * Besides deciding, this has side effects: it fills _customerId, _orgId and uuid, which the
     * channel names and createPNConfiguration depend on. It must therefore run before
     * initializePubnub.
     */
    private suspend fun shouldInitialisePubnub(chatSetting: KusChatSetting): Boolean =
        withContext(ioDispatcher) {
            if (!chatSetting.enabled) return@withContext false
            val trackingToken = trackingTokenRepository.token
            _customerId = trackingTokenRepository.getCustomerId()
            _orgId = DranebexCore.getOrgId()
            uuid = _customerId ?: "system"
            // All three must be present. A blank customer id counts as missing, while an org id
            // only needs to be non-null.
            return@withContext trackingToken != null && !_customerId.isNullOrBlank() && _orgId != null
        }

    private suspend fun initializePubnub(chatSettings: KusChatSetting) =
        withContext(ioDispatcher) {
            try {
                // The auth call runs before any client is built. If it throws, the catch below
                // returns false and no client is created or subscribed.
                val body = KusPubNubAuthBody(true)
                service.postPubnubAuth(body)
                createPNInstances(chatSettings)
                // The listener is attached before subscribing, so messages arriving from the first
                // subscription already reach it.
                _pubnub.addListener(KusServiceLocator.providePubNubListener(context))
                // Set before subscribing: subscribePubnub catches its own exceptions and sets
                // isInitialised to false, so a failure during subscription reports failure.
                isInitialised = true
                subscribePubnub(chatSettings)
                KusLog.kusLogDebug("Pubnub is initialised")
            } catch (e: Exception) {
                isInitialised = false
                KusLog.kusLogDebug("Pubnub is not initialised ${e.localizedMessage}")
            }
            // Holds true only if neither this method nor subscribePubnub caught an exception.
            isInitialised
        }

    private fun createPNInstances(chatSettings: KusChatSetting) {
        // The main client always uses the shared key set. Only the first org key set is used, and
        // only for push.
        val config = createPNConfiguration(chatSettings.sharedPubNubKeySet)
        _pubnub = PubNub(config)
        val keySets = chatSettings.orgPubNubKeysets
        if (keySets?.isNotEmpty() == true) {
            val orgConfig = createPNConfiguration(keySets.first())
            _pushNotificationPubnub = PubNub(orgConfig)
        }
    }

    private suspend fun subscribePubnub(chatSettings: KusChatSetting) {
        withContext(ioDispatcher) {
            try {
                // Subscribe to external conversation group and customer meta channel
                KusLog.kusLogPubnub("Subscribing to pubnub channel group ${channelGroupName()} & meta customer channel ${customerMetaChannelName()}")
                // Subscribing to the channel group covers every conversation channel the server
                // adds to it, so conversations don't need to be subscribed one by one here.
                _pubnub.subscribe(
                    channels = listOf(customerMetaChannelName()),
                    channelGroups = listOf(channelGroupName())
                )
                // Subscribe to shared conversation channels if enabled
                if (chatSettings.showTypingIndicatorCustomerWeb) {
                    KusLog.kusLogPubnub("Subscribing to pubnub shared conversation channels ${customerMetaChannelName()}")
                    // Only runs when the typing-indicator setting is on. Each current group
                    // channel is mapped to its "shrd" twin, where typing signals are exchanged.
                    val endpoint = _pubnub.listChannelsForChannelGroup(channelGroupName())
                    val result = await(endpoint)
                    // A null result means the listing returned an error status (logged in
                    // awaitCallback), and the shared subscription is then skipped without raising
                    // an error.
                    result?.channels?.let {
                        it.map { c -> sharedChannelNameFromChannelName(c) }.let { ch ->
                            _pubnub.subscribe(
                                channels = ch
                            )
                        }
                    }
                }

                val keySets = chatSettings.orgPubNubKeysets
                // Register device token for push if exists
                if (keySets?.isNotEmpty() == true) {
                    KusLog.kusLogPubnub("Push notification org keysets exists for Pubnub")
                    // Uses the newly stored token, trimmed of surrounding whitespace. The
                    // KusResult from registerDeviceToken is not checked, so a push registration
                    // failure does not mark initialisation as failed.
                    val newDeviceToken = sharedPreferences.newDeviceToken
                    newDeviceToken?.let {
                        registerDeviceToken(it.trim())
                    }
                }

            } catch (e: Exception) {
                // Any exception while subscribing reports the whole initialisation as failed, even
                // though initializePubnub already set the flag to true.
                isInitialised = false
                KusLog.kusLogDebug("Pubnub is not initialised ${e.localizedMessage}")
            }
        }
    }

    override fun sendPresenceActivity(presence: KusPresenceEvent) {
        // Ignored entirely until a client exists.
        if (!this::_pubnub.isInitialized) return
        // ONLINE subscribes with presence only once per subscription period. OFFLINE always
        // unsubscribes and re-arms the flag, whatever the current state is.
        if (presence == KusPresenceEvent.ONLINE && !isSubscribedToPresenceChannel) {
            _pubnub.subscribe(
                channels = listOf(presenceChannelName()),
                withPresence = true
            )
            isSubscribedToPresenceChannel = true
        }
        if (presence == KusPresenceEvent.OFFLINE) {
            _pubnub.unsubscribe(
                channels = listOf(presenceChannelName())
            )
            isSubscribedToPresenceChannel = false
        }
    }

    override fun subscribeChannel(name: String) {
        // Requires _pubnub to exist. Unlike sendPresenceActivity, there is no isInitialized check
        // here.
        _pubnub.subscribe(channels = listOf(name))
    }

    private fun createPNConfiguration(keySet: KusChatSetting.PubNubKeySet): PNConfiguration {
        return PNConfiguration().apply {
            publishKey = keySet.publishKey
            subscribeKey = keySet.subscribeKey
            uuid = this@KusPubnubService.uuid
            // The tracking token string is the PubNub auth key, with an empty string when there is
            // no token.
            authKey = trackingTokenRepository.token?.token ?: ""
            secure = true
            // Full request and response bodies are logged only at the most verbose SDK log level.
            // Every other level turns SDK logging off.
            logVerbosity =
                if (DranebexCore.logLevel() == KusLogOptions.KusLogOptionAll) PNLogVerbosity.BODY else PNLogVerbosity.NONE
            // After a dropped connection the SDK retries on a linear schedule, up to 20 times.
            reconnectionPolicy = PNReconnectionPolicy.LINEAR
            maximumReconnectionRetries = 20
        }
    }

    override suspend fun checkOrSubscribe() {
        // Uses only the local flag. When it is false, initAndSubscribe resets and repeats the
        // whole sequence, including the auth call.
        if (!isInitialised) {
            initAndSubscribe()
        }
    }

    override suspend fun getChatHistory(channelName: String): KusResult<List<Any>> {
        return withContext(ioDispatcher) {
            try {
                val endpoint = _pubnub.history(channel = channelName, includeTimetoken = true)
                val result = await(endpoint)
                // A failed history call (a null from await) is reported as a successful empty
                // list. Only a thrown exception becomes KusResult.Error.
                return@withContext KusResult.Success(result?.asList() ?: emptyList())
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching chat history ${e.localizedMessage}")
                KusResult.Error(e)
            }
        }
    }

    override suspend fun storeReadReceipt(channelName: String): KusResult<Boolean> {
        return withContext(ioDispatcher) {
            try {
                // A default-constructed receipt is serialised through Moshi into a JSON value
                // before publishing.
                val readReceipt = KusReadReceipt()
                val body =
                    moshi.adapter(KusReadReceipt::class.java).toJsonValue(readReceipt)
                        ?: return@withContext KusResult.Error(
                            KusApplicationException("Error while storing read receipt. Error serializing read receipt")
                        )
                // shouldStore keeps the receipt in channel history, where fetchUnreadCountMap
                // reads the latest one back from the meta channel.
                val endpoint = _pubnub.publish(
                    channel = channelName,
                    message = body,
                    shouldStore = true
                )
                // The awaited result is not inspected, so an error status is only logged by
                // awaitCallback and the method still returns Success(true).
                await(endpoint)
                KusResult.Success(true)
            } catch (e: Exception) {
                KusLog.kusLogError("Error while storing read receipt ${e.localizedMessage}")
                KusResult.Error(KusApplicationException("Error while storing read receipt ${e.localizedMessage}"))
            }
        }
    }

    override suspend fun fetchUnreadCountMap(): Map<String, Int> {
        return withContext(ioDispatcher) {
            val unreadCountMap = HashMap<String, Int>()
            try {
                // A failed or empty active-channel fetch leaves the loop with nothing to do, and
                // the map comes back empty.
                val channels = fetchActiveChannelList().dataOrNull ?: emptyList()
                for (channel in channels) {
                    // Timetoken of the last read receipt kept in the conversation's meta channel
                    val lastReadTimetoken = await(
                        _pubnub.history(
                            channel = metaChannelNameFromChannelName(channel),
                            count = 1,
                            includeTimetoken = true
                        )
                    )?.messages?.lastOrNull()?.timetoken ?: continue
                    // Counts the messages published in the conversation channel after the last
                    // read timetoken. For example, three agent replies after the receipt produce a
                    // count of 3.
                    val counts = await(
                        _pubnub.messageCounts(
                            channels = listOf(channel),
                            channelsTimetoken = listOf(lastReadTimetoken)
                        )
                    )
                    // Keys are conversation ids, not channel names; for example,
                    // "ext-convo-o1.cust-c9.convo-42" becomes key "42". Channels with no receipt
                    // were skipped by continue, so they are absent from the map rather than set to
                    // 0.
                    unreadCountMap[channelIdFromChannelName(channel)] =
                        counts?.channels?.get(channel)?.toInt() ?: 0
                }
            } catch (e: Exception) {
                // An exception stops the loop, but entries already added are still returned.
                KusLog.kusLogError("Error while fetching unread count from pubnub ${e.localizedMessage}")
            }
            unreadCountMap
        }
    }

    override suspend fun registerDeviceToken(deviceToken: String): KusResult<Boolean> {
        // The settings fetch here runs on the caller's dispatcher. Only the PubNub call below
        // switches to ioDispatcher.
        val chatSettings = chatSettingRepository.getChatSettings().dataOrNull
        return if (chatSettings?.isPushNotificationEnabled() == true) {
            when {
                // Called before initialisation, or for an org without org key sets, this returns
                // an error without registering anything.
                !this::_pushNotificationPubnub.isInitialized -> {
                    KusResult.Error(KusApplicationException("Device registration will complete once Pubnub is initialised"))
                }
                else -> withContext(ioDispatcher) {
                    try {
                        // Registers the FCM token on the customer's push channel through the push
                        // client, which uses the org key set rather than the shared one.
                        val result = await(
                            _pushNotificationPubnub.addPushNotificationsOnChannels(
                                pushType = PNPushType.FCM,
                                channels = listOf(pushChannelName()),
                                deviceId = deviceToken
                            )
                        )
                        if (result != null) KusResult.Success(true)
                        else KusResult.Error(KusApplicationException("Error while registering device for push notifications"))
                    } catch (e: Exception) {
                        KusLog.kusLogError("Error while registering device for push notifications ${e.localizedMessage}")
                        KusResult.Error(e)
                    }
                }
            }
        } else
        {
            KusResult.Error(KusApplicationException("Push notification is not enabled in org"))
        }
    }

    override suspend fun deregisterDeviceForPushNotifications(): KusResult<Boolean> {
        val chatSettings = chatSettingRepository.getChatSettings().dataOrNull
        return if (chatSettings?.isPushNotificationEnabled() == true) {
            when {
                !this::_pushNotificationPubnub.isInitialized -> {
                    KusResult.Error(KusApplicationException("Device deregistration will complete once Pubnub is initialised"))
                }
                else -> {
                    // Removes the stored current token, whereas subscribePubnub registers the new
                    // one. With no stored token the method returns early, outside the IO context.
                    val token =
                        sharedPreferences.currentDeviceToken ?: return KusResult.Error(
                            KusApplicationException("Device token not found")
                        )
                    return withContext(ioDispatcher) {
                        try {
                            val result = await(
                                _pushNotificationPubnub.removePushNotificationsFromChannels(
                                    pushType = PNPushType.FCM,
                                    channels = listOf(pushChannelName()),
                                    deviceId = token
                                )
                            )
                            if (result != null) KusResult.Success(true)
                            else KusResult.Error(KusApplicationException("Error while deregistering device for push notifications"))
                        } catch (e: Exception) {
                            KusLog.kusLogError("Error while deregistering device for push notifications ${e.localizedMessage}")
                            KusResult.Error(e)
                        }
                    }
                }
            }
        } else {
            KusResult.Error(KusApplicationException("Push notification is not enabled in org"))
        }
    }

    override suspend fun sendTypingStatus(
        typingStatus: KusTypingStatus,
        channelName: String
    ): KusResult<Boolean> {
        return withContext(ioDispatcher) {
            // _customerId is null before initialisation or after resetPubnub, so this guards
            // against sending before setup.
            if (_customerId == null) return@withContext KusResult.Error(
                KusApplicationException("Error while sending typing status. Customer id is null")
            )
            try {
                val body = moshi.adapter(KusTypingStatus::class.java)
                    .toJsonValue(typingStatus)
                    ?: return@withContext KusResult.Error(
                        KusApplicationException("Error while sending typing status. Typing status is null")
                    )
                // A PubNub signal is used rather than a publish, so the typing status is a
                // lightweight message that is not stored in history.
                val result = await(
                    _pubnub.signal(channelName, body)
                )
                when (result) {
                    null -> KusResult.Error(
                        KusApplicationException("Error while sending typing status. Response is $result")
                    )
                    else -> KusResult.Success(true)
                }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while sending typing status. ${e.localizedMessage}")
                KusResult.Error(e)
            }
        }
    }

    override suspend fun addSatisfactionRating(satisfaction: KusSatisfaction, channelName: String) {
        return withContext(ioDispatcher) {
            try {
                // Publishes the satisfaction's rawJson as it is, converted through Moshi's generic
                // adapter into a JSON value.
                val message = moshi.adapter(Any::class.java).toJsonValue(satisfaction.rawJson)
                    ?: {
                        KusLog.kusLogError("Error while serializing satisfaction rating")
                    }
                KusLog.kusLogDebug("Publishing csat rating to pubnub $satisfaction")
                await(
                    _pubnub.publish(
                        channel = channelName,
                        message = message
                    )
                )
            } catch (e: Exception) {
                KusLog.kusLogError("Error while posting satisfaction to pubnub ${e.localizedMessage}")
            }
        }
    }

    override suspend fun markAsDelivered(messageTimetoken: Long, channelName: String) {
        withContext(ioDispatcher) {
            try {
                // Marks one message with a "delivery" / "success" action.
                // fetchMessagesWithoutDeliveryAction later treats any message that has actions as
                // already handled.
                val messageMeta = PNMessageAction(
                    type = "delivery",
                    value = "success",
                    messageTimetoken = messageTimetoken
                )
                await(_pubnub.addMessageAction(channelName, messageMeta))
            } catch (e: Exception) {
                KusLog.kusLogError("Error while marking message as delivered in pubnub ${e.localizedMessage}")
            }
        }
    }

    override suspend fun fetchMessagesWithoutDeliveryAction(channelName: String): Pair<String, List<KusChatMessage?>>? {
        return withContext(ioDispatcher) {
            try {
                // includeMessageActions is needed so that each message's actions list is filled in
                // for the filter below.
                val result = await(_pubnub.fetchMessages(
                    channels = listOf(channelName),
                    includeMessageActions = true
                ))
                return@withContext result?.channels?.run {
                    var pair: Pair<String, List<KusChatMessage?>>? = null
                    for (c in this) {
                        // Keeps messages with no actions of any type, converts them, and then
                        // keeps only the agent-sent ones. A message that fails conversion yields
                        // null and is dropped by the direction check.
                        val list = c.value.filter {
                            it.actions.isNullOrEmpty()
                        }.map {
                            it.asChatMessage()
                        }.filter { cm ->
                            cm?.direction == KusChatMessageDirection.AGENT
                        }
                        // Only the first channel entry is used, and the key is derived from the
                        // requested channelName rather than the entry's own key. An empty channel
                        // map yields null.
                        pair = Pair(channelIdFromChannelName(channelName), list)
                        break
                    }
                    pair
                }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while marking message as delivered in pubnub ${e.localizedMessage}")
                null
            }
        }
    }

    override suspend fun fetchAllChannelList(): KusResult<List<String>> {
        return withContext(ioDispatcher) {
            try {
                val result = await(
                    _pubnub.listChannelsForChannelGroup(channelGroupName())
                )
                // A null result comes from an error status in awaitCallback, not from an empty
                // group. An empty group gives Success with an empty list.
                when (result) {
                    null -> KusResult.Error(KusApplicationException("Error while fetching channel list from pubnub"))
                    else -> KusResult.Success(result.channels)
                }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching channel list from pubnub ${e.localizedMessage}")
                KusResult.Error(KusApplicationException("Error while fetching channel list from pubnub ${e.localizedMessage}"))
            }
        }
    }

    override suspend fun fetchActiveChannelList(): KusResult<List<String>> {
        return withContext(ioDispatcher) {
            try {
                // Fetch all channel list
                val activeChannels = ArrayList<String>()
                // A failed listing leaves activeChannels empty, which ends in the Error branch
                // below.
                val allChannelsResource = fetchAllChannelList().dataOrNull
                allChannelsResource?.let {
                    activeChannels.addAll(it)
                }
                //fetch list of closed channels
                val result = await(
                    _pubnub.history(channel = customerMetaChannelName())
                )
                // Each closed-conversation entry in the customer meta history contributes the name
                // of its first channel typed as a conversation. Entries without such a channel are
                // dropped.
                val closedChannels =
                    result?.asListOfClosedConversation()?.mapNotNull { closedConversation ->
                        closedConversation.channelInfo.data?.channels?.find {
                            it.type == KusChannelType.CONVERSATION.value
                        }?.name
                    } ?: emptyList()
                // For example, all channels [convo-1, convo-2] minus closed [convo-1] leaves
                // [convo-2].
                activeChannels.removeAll(closedChannels)
                // Having no active conversations is reported as an Error, not as an empty Success,
                // so callers such as fetchUnreadCountMap see it as missing data.
                return@withContext if (activeChannels.isNullOrEmpty()) {
                    KusResult.Error(
                        KusApplicationException("Error while fetching active channel list from pubnub")
                    )
                } else KusResult.Success(activeChannels)
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching active channel list from pubnub ${e.localizedMessage}")
                KusResult.Error(KusApplicationException("Error while fetching active channel list from pubnub ${e.localizedMessage}"))
            }
        }
    }

    override fun resetPubnub() {
        // Only the main client is unsubscribed. Both client instances are kept, and
        // initializePubnub replaces them on the next run.
        if (this::_pubnub.isInitialized) _pubnub.unsubscribeAll()
        _customerId = null
        _orgId = null
        isInitialised = false
        // The old client's presence subscription went with unsubscribeAll.
        isSubscribedToPresenceChannel = false
        // Returns the configuration identity to the fallback used when there is no customer.
        uuid = "system"
    }

    private fun logError(status: PNStatus) {
        // Timeout and unknown-category statuses get a specific pubnub log line. Every category
        // also logs the exception's stack trace below.
        when (status.category) {
            PNStatusCategory.PNTimeoutCategory ->
                KusLog.kusLogPubnub("Pubnub Error : No response received before the specified timeout")
            PNStatusCategory.PNUnknownCategory -> {
                KusLog.kusLogPubnub("Pubnub Error : Non-200 HTTP response code received from the server")
            }
            else -> KusLog.kusLogDebug("Pubnub Error: Status Category: ${status.category}")
        }
        KusLog.kusLogError("Pubnub Error: Information : ${status.exception?.stackTraceToString()}")
    }

    /**
     * Bridges the SDK's callback API to a suspend call. An error status resumes with null instead
     * of throwing, so every caller must treat null as failure.
     */
    private suspend fun <Input : Any, Output> await(endpoint: Endpoint<Input, Output>): Output? {
        return suspendCancellableCoroutine { continuation ->
            endpoint.async(awaitCallback(continuation, this, endpoint))
        }
    }

    /**
     * Takes the service instance explicitly so the callback can route error statuses to logError
     * before resuming.
     */
    private fun <Input : Any, Output> awaitCallback(
        continuation: CancellableContinuation<Output?>,
        instance: KusPubnubService,
        endpoint: Endpoint<Input, Output>
    ): (Output?, PNStatus) -> Unit =
        { result, status ->
            if (!status.error) {
                // On success this resumes with whatever the SDK returned, which may itself be
                // null.
                continuation.resume(result)
            } else {
                instance.logError(status)
                // Resuming with null rather than an exception is why callers such as
                // getChatHistory and fetchAllChannelList check for a null result.
                continuation.resume(null)
            }
        }
}
