package com.dranebex.core.models.chat

/**
 * A conversation of the customer.
 *
 * [users] are the agents who took part, each as a user document (`{"data": {"type": "user", ...}}`)
 * since users are read through the user document adapter. [channelInfo] names the real-time
 * channels of the conversation, by [KusChannelType] value.
 */
data class KusConversation(
    var id: String = "",
    val preview: String? = null,
    val ended: Boolean = false,
    val users: List<KusUser>? = null,
    val channelInfo: KusChannelInfo = KusChannelInfo(),
    var mergedTo: String? = null,
    var brandId: String? = null,
    var rawJson: String? = null,
) {
    /**
     * The channels of a conversation: `{"data": {"channels": [{"name", "type"}]}}`.
     */
    data class KusChannelInfo(val data: KusChannelList = KusChannelList())

    /**
     * The list of channels.
     */
    data class KusChannelList(val channels: List<KusChannel>? = null)

    /**
     * A real-time channel of the conversation.
     */
    data class KusChannel(val name: String, val type: String)

    /**
     * Whether the conversation has ended.
     */
    fun isConversationClosed(): Boolean = ended
}
