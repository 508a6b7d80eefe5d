package com.ralvovex.valigate.model.valigate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Contains the plugins configuration which the plugin will use.
 */
@Serializable
data class ValigateConfiguration(
    val capability: Capability,
) {
    /**
     * Null when the key is absent, which keeps a missing flag distinct from an explicit false.
     */
    @Serializable
    data class DevOptions(
        @SerialName("debug_dialog")
        val debugDialog: Boolean? = null,
        @SerialName("debug_suppress_result_dialogs")
        val debugSuppressResultDialogs: Boolean? = null,
    )

    @Serializable
    data class ParsingResult(
        @SerialName("active_mode_name") val activeModeName: String? = null,
        @SerialName("active_product_name") val activeProductName: String? = null,
    )

    /**
     * Level defaults to null, so a capability object without "level" still decodes.
     */
    @Serializable
    data class Capability(
        val level: Float? = null,
    )

}
