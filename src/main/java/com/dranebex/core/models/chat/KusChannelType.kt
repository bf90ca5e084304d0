package com.dranebex.core.models.chat

/**
 * The type of a conversation's channel, by its [value] in the conversation's channel info.
 */
enum class KusChannelType(val value: String) {
    /**
     * Channel info names types by these value strings, not the constant names.
     */
    CONVERSATION("conversation"),
    SHARED_CONVERSATION("shared-conversation"),
}
