/*
 * Holds the core library's settings as read-only nullable values. The private constructor means
 * callers can only create one through the nested Builder. Each setter stores one value and returns
 * the same builder, so calls chain, and build copies whatever has been set into a new options
 * object.
 */
package com.dranebex.core

class DranebexCoreOptions private constructor(
    val hostDomain: String?,
    val businessScheduleId: String?,
    val knowledgeBaseId: String?,
    val logLevel: Int?,
    val chatAssistantId: String?,
    val brandId: String?
) {
    /**
     * logLevel starts at 0 instead of null, so a built object has a log level even if setLogLevel
     * is never called; every other field stays null until its setter runs.
     */
    data class Builder(
        private var hostDomain: String? = null,
        private var businessScheduleId: String? = null,
        private var knowledgeBaseId: String? = null,
        private var logLevel: Int? = 0,
        private var chatAssistantId: String? = null,
        private var brandId: String? = null
    ) {
        fun setHostDomain(hostDomain: String) = apply { this.hostDomain = hostDomain }
        fun setBusinessScheduleId(businessScheduleId: String) = apply { this.businessScheduleId = businessScheduleId }

        /**
         * The builder still stores this value and passes it to build, so older callers keep
         * working.
         */
        @Deprecated(message = "KnowledgeBaseID is deprecated in favor of BrandID", ReplaceWith("setBrandId()"))
        fun setKnowledgeBaseId(knowledgeBaseId: String) = apply { this.knowledgeBaseId = knowledgeBaseId }
        fun setLogLevel(logLevel: Int) = apply { this.logLevel = logLevel }
        fun setChatAssistantId(assistantId: String) = apply { this.chatAssistantId = assistantId }
        fun setBrandId(brandId: String) = apply { this.brandId = brandId }

        fun build() = DranebexCoreOptions(hostDomain, businessScheduleId, knowledgeBaseId, logLevel, chatAssistantId, brandId)
    }
}
