package com.dranebex.core.models

import com.squareup.moshi.Json

/**
 * The type of a document's data entry, by the JSON name the service gives it.
 */
enum class KusModelType {
    /**
     * The Json names are the document type strings; changing one breaks reading that type, while
     * renaming the constant does not.
     */
    @Json(name = "chat_settings") CHAT_SETTINGS,
    @Json(name = "tracking_identity") IDENTITY,
    @Json(name = "schedules") SCHEDULE,
    @Json(name = "holiday") HOLIDAY,
    @Json(name = "tracking_token") TRACKING_TOKEN,
    @Json(name = "user") USER,
    @Json(name = "article") KB_ARTICLE,
    @Json(name = "category") KB_CATEGORY,
    @Json(name = "chat_session") CHAT_SESSION,
    @Json(name = "chat_message") CHAT_MESSAGE,
    @Json(name = "satisfaction_response") SATISFACTION_RESPONSE,
    @Json(name = "attachment") ATTACHMENT,
    @Json(name = "assistant") ASSISTANT,
}
