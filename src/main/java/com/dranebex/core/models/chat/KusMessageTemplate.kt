package com.dranebex.core.models.chat

import com.dranebex.core.models.kb.KusKbArticle
import java.io.Serializable

/**
 * The kind of a message template, its `templateType` in JSON.
 */
enum class KusMessageTemplateType {
    /**
     * These names are the templateType strings the template adapter matches, so renaming one stops
     * templates of that kind being read.
     */
    QUICK_REPLY,
    DEFLECTION,
    MLL,
}

/**
 * The template of an assistant's message; [messageBody] is the text shown with it.
 */
sealed class KusMessageTemplate {
    /**
     * Each subclass defaults this to its own kind, so the JSON it writes carries the type that
     * fromJson dispatches on.
     */
    abstract val templateType: KusMessageTemplateType
    /**
     * Declared here so any template's text can be shown without knowing its kind.
     */
    abstract val messageBody: String?
}

/**
 * Quick replies: the [actions] offered as chips.
 */
data class KusQuickReplyMessageTemplate(
    override val messageBody: String? = null,
    val actions: List<KusMessageAction> = emptyList(),
    override val templateType: KusMessageTemplateType = KusMessageTemplateType.QUICK_REPLY,
) : KusMessageTemplate()

/**
 * A knowledge base deflection: the [articles] offered (an article list document, as articles are
 * read through the article document adapter) and the follow-up [actions].
 */
data class KusKbDeflectMessageTemplate(
    override val messageBody: String? = null,
    val actions: List<KusMessageAction> = emptyList(),
    val articles: List<KusKbArticle>? = null,
    override val templateType: KusMessageTemplateType = KusMessageTemplateType.DEFLECTION,
) : KusMessageTemplate()

/**
 * A multi-level list: the options in [actions]' tree.
 */
data class KusMLLMessageTemplate(
    override val messageBody: String? = null,
    val actions: KusMLLActions,
    override val templateType: KusMessageTemplateType = KusMessageTemplateType.MLL,
) : KusMessageTemplate() {
    /**
     * The options of the list.
     */
    data class KusMLLActions(val tree: KusMLLTree)

    /**
     * The top level of the list.
     */
    data class KusMLLTree(val children: List<KusMLLChild> = emptyList())
}

/**
 * An option of a multi-level list, with the options under it.
 */
data class KusMLLChild(
    val id: String,
    val displayName: String,
    val children: List<KusMLLChild>? = null,
) : Serializable
