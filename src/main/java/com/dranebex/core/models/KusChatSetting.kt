/*
 * Holds chat widget configuration decoded from JSON by Moshi, with renamed keys mapped through
 * @Json, and derives runtime decisions from it. Availability combines the enabled flag, the
 * configured off-hours display and an optional business schedule; push support depends on
 * organization key sets; assistant and brand ids let core options override the configured values.
 */
package com.dranebex.core.models

import com.dranebex.core.DranebexCore
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * When offhoursDisplay is absent from the JSON, the generated adapter falls back to the
 * KUS_OFFLINE default.
 */
@JsonClass(generateAdapter = true)
data class KusChatSetting(
    var id: String?,
    val widgetType: KusWidgetType,
    val teamName: String,
    val teamIconUrl: String?,
    val greeting: String?,
    @Json(name = "activeForm")
    val activeFormId: String?,
    val activeAssistant: String?,
    val enabled: Boolean,
    var kbId: String?,
    var brandId: String?,
    @Json(name = "offhoursDisplay")
    val availability: KusChatAvailability = KusChatAvailability.KUS_OFFLINE,
    @Json(name = "offhoursImageUrl")
    val offHoursImageUrl: String?,
    @Json(name = "offhoursMessage")
    val offHoursMessage: String?,
    val waitMessage: String?,
    val closableChat: Boolean,
    val singleSessionChat: Boolean,
    val noHistory: Boolean,
    val showBrandingIdentifier: Boolean,
    val showTypingIndicatorCustomerWeb: Boolean,
    val showTypingIndicatorWeb: Boolean,
    val sharedPubNubKeySet: PubNubKeySet,
    val orgPubNubKeysets: List<PubNubKeySet>?,
    var rawJson: Any?,
) {
    @JsonClass(generateAdapter = true)
    data class PubNubKeySet(
        val publishKey: String,
        val subscribeKey: String,
    )

    /**
     * Checks run in order: disabled always wins, then an explicit online setting, then a missing
     * schedule counts as online; otherwise a schedule outside business hours falls back to the
     * configured value, for example KUS_OFFLINE.
     */
    fun isChatAvailable(businessSchedule: KusSchedule?): KusChatAvailability {
        return when {
            !enabled -> KusChatAvailability.KUS_DISABLED
            availability == KusChatAvailability.KUS_ONLINE -> KusChatAvailability.KUS_ONLINE
            businessSchedule == null -> KusChatAvailability.KUS_ONLINE
            else -> {
                if (businessSchedule.isActiveBusinessHours()) {
                    KusChatAvailability.KUS_ONLINE
                } else {
                    availability
                }
            }
        }
    }

    fun isPushNotificationEnabled(): Boolean {
        // Only organization key sets count here; the shared key set is ignored, and a null list
        // gives false.
        return !orgPubNubKeysets.isNullOrEmpty()
    }

    // An assistant id set in the core options takes precedence over the configured one
    fun assistantId(): String? {
        return DranebexCore.dranebexOptions?.chatAssistantId ?: activeAssistant
    }

    // A brand id set in the core options takes precedence over the configured one
    fun brandId(): String? {
        return DranebexCore.dranebexOptions?.brandId ?: brandId
    }
}
