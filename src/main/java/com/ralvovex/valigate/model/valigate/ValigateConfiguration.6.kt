package com.ralvovex.valigate.model.valigate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Holds no fields itself. ProgramBehaviorRelated defaults every field to null so absent keys
 * decode as null, and editing a SerialName breaks existing payloads.
 */
@Serializable
class ValigateConfiguration {
    // Optional behaviour settings and how they are named when serialized.
    @Serializable
    data class ProgramBehaviorRelated(
        @SerialName("is_gps_required_android")
        val isGpsRequired: Boolean? = null,
        @SerialName("show_try_anyway_popup")
        val showTryAnywayPopup: Boolean? = null,
        @SerialName("connectivity_mode")
        val connectivityMode: String? = null,
        @SerialName("config_api_timeout_ms")
        val configApiTimeoutInMs: Double? = null,
        @SerialName("verify_api_timeout_ms")
        val verifyApiTimeoutInMs: Double? = null,
        @SerialName("get_more_heading_visible")
        val isPromoButtonsHeaderVisible: Boolean? = null,
    )
}
