package com.dranebex.core.models

/**
 * What the support screen shows: chat and knowledge base, chat only or knowledge base only.
 * [DEFAULT] (a launch extra only) defers to the chat settings.
 */
enum class KusWidgetType {
    /**
     * DEFAULT is only a launch extra; the other three are shown layouts.
     */
    DEFAULT,
    CHAT_KB,
    CHAT_ONLY,
    KB_ONLY,
}
