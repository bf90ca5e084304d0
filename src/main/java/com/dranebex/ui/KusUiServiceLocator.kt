package com.dranebex.ui

import android.content.Context

import com.dranebex.core.DranebexCore
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.listeners.KusChatListenerImpl
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiChatMessageRepositoryImpl
import com.dranebex.ui.repository.KusUiConversationRepository
import com.dranebex.ui.repository.KusUiConversationRepositoryImpl
import com.dranebex.ui.repository.KusUiKbRepository
import com.dranebex.ui.repository.KusUiKbRepositoryImpl

/**
 * The service locator for the UI module.
 */
internal object KusUiServiceLocator {
    /**
     * The KusChatListener instance.
     */
    @Volatile
    private var chatListener: KusChatListener? = null

    /**
     * The KusUiChatMessageRepository instance.
     */
    @Volatile
    private var chatMessageRepository: KusUiChatMessageRepository? = null

    /**
     * The KusUiConversationRepository instance.
     */
    @Volatile
    private var conversationRepository: KusUiConversationRepository? = null

    /**
     * The KusUiKbRepository instance.
     */
    @Volatile
    private var kbRepository: KusUiKbRepository? = null

    /**
     * Provides the KusChatListener instance for the UI module.
     * @param context The context.
     * @return The KusChatListener instance.
     */
    internal fun provideChatListener(context: Context): KusChatListener =
        chatListener ?: synchronized(this) { chatListener ?: createChatListener(context) }

    /**
     * Creates the KusChatListener instance for the UI module.
     * @param context The context.
     * @return The KusChatListener instance.
     */
    private fun createChatListener(context: Context): KusChatListener =
        KusChatListenerImpl(
            provideConversationRepository(),
            provideChatMessageRepository(),
            chatProvider(),
            context
        ).also {
            // The field is written only after the repositories and provider above are built, so a
            // failure there leaves it null and the next call retries.
            chatListener = it
        }

    /**
     * Provides the KusUiConversationRepository instance for the UI module.
     * @return The KusUiConversationRepository instance.
     */
    internal fun provideConversationRepository(): KusUiConversationRepository =
        conversationRepository ?: synchronized(this) { conversationRepository ?: createConversationRepository() }

    /**
     * Creates the KusUiConversationRepository instance for the UI module.
     * @return The KusUiConversationRepository instance.
     */
    private fun createConversationRepository(): KusUiConversationRepository =
        KusUiConversationRepositoryImpl(chatProvider())
            .also {
                // This runs under the lock held by the caller, and the volatile write makes the
                // instance visible to the unlocked fast path.
                conversationRepository = it
            }

    /**
     * Provides the KusUiChatMessageRepository instance for the UI module.
     * @return The KusUiChatMessageRepository instance.
     */
    internal fun provideChatMessageRepository(): KusUiChatMessageRepository =
        chatMessageRepository ?: synchronized(this) { chatMessageRepository ?: createChatMessageRepository() }

    /**
     * Creates the KusUiChatMessageRepository instance for the UI module.
     * @return The KusUiChatMessageRepository instance.
     */
    private fun createChatMessageRepository(): KusUiChatMessageRepository =
        KusUiChatMessageRepositoryImpl(
            chatProvider(),
            provideConversationRepository(),
            _currentConversation = chatProvider().currentConversation,
            _agentTypingIndicator = chatProvider().typingIndicator
        )
            .also {
                // The conversation repository is fetched before this field is set, so it is
                // created first if needed; the object lock is re-entrant, so nesting is allowed.
                chatMessageRepository = it
            }

    /**
     * Provides the KusUiKbRepository instance for the UI module.
     * @return The KusUiKbRepository instance.
     */
    internal fun provideKbRepository(): KusUiKbRepository =
        kbRepository ?: synchronized(this) { kbRepository ?: createKbRepository() }

    /**
     * Creates the KusUiKbRepository instance for the UI module.
     * @return The KusUiKbRepository instance.
     */
    private fun createKbRepository(): KusUiKbRepository =
        KusUiKbRepositoryImpl()
            .also {
                // Created at most once per process while the lock is held, unless construction
                // throws.
                kbRepository = it
            }

    /**
     * Provides the KusChatProvider instance for the UI module.
     * @return The KusChatProvider instance.
     */
    internal fun chatProvider(): KusChatProvider = DranebexCore.getInstance().kusChatProvider()

    /**
     * Provides the KusKbProvider instance for the UI module.
     * @return The KusKbProvider instance.
     */
    internal fun kbProvider(): KusKbProvider = DranebexCore.getInstance().kusKbProvider()

    /**
     * Forgets the listener and the repositories, so that they are built again on the core that
     * was initialised last.
     */
    internal fun reset() = synchronized(this) {
        chatListener = null
        chatMessageRepository = null
        conversationRepository = null
        kbRepository = null
    }
}
