package com.dranebex.core

import com.dranebex.core.adapters.moshi.KusChatSettingJsonAdapter
import com.dranebex.core.adapters.moshi.KusIdentityJsonAdapter
import com.dranebex.core.adapters.moshi.KusScheduleJsonAdapter
import com.dranebex.core.adapters.moshi.KusTrackingTokenJsonAdapter
import com.dranebex.core.adapters.moshi.KusUserJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusAssistantJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusChatAttachmentJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusChatMessageJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusConversationJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusMessageTemplateJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusSatisfactionJsonAdapter
import com.dranebex.core.adapters.moshi.kb.KusKbArticleJsonAdapter
import com.dranebex.core.adapters.moshi.kb.KusKbCategoryJsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * The service locator for the core module.
 */
internal object KusServiceLocator {
    /**
     * The Moshi instance.
     */
    @Volatile
    private var moshi: Moshi? = null

    /**
     * Provides the Moshi instance that reads the service's documents.
     * @return The Moshi instance.
     */
    internal fun getMoshi(): Moshi = moshi ?: synchronized(this) { moshi ?: createMoshi() }

    /**
     * Creates the Moshi instance: the document adapters first, then the reflective Kotlin factory
     * for the models they delegate to (it also finds the generated-style adapters of the classes
     * annotated with JsonClass).
     * @return The Moshi instance.
     */
    private fun createMoshi(): Moshi =
        Moshi.Builder()
            .add(KusChatSettingJsonAdapter())
            .add(KusIdentityJsonAdapter())
            .add(KusScheduleJsonAdapter())
            .add(KusTrackingTokenJsonAdapter())
            .add(KusUserJsonAdapter())
            .add(KusConversationJsonAdapter())
            .add(KusChatMessageJsonAdapter())
            .add(KusSatisfactionJsonAdapter())
            .add(KusChatAttachmentJsonAdapter())
            .add(KusAssistantJsonAdapter())
            .add(KusMessageTemplateJsonAdapter())
            .add(KusKbArticleJsonAdapter())
            .add(KusKbCategoryJsonAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()
            .also { moshi = it }
}
