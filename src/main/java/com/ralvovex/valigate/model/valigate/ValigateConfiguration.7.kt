package com.ralvovex.valigate.model.valigate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ValigateConfiguration
{
    @Serializable
    data class ReaderConfig(
        @SerialName("ValigateReader")
        val valigateReader: ValigateReader? = null,
    )
    {
        /**
         * The JSON key is "qr_size_mm" and is read as millimetres. If it is absent, the value
         * stays null.
         */
        @Serializable
        data class ValigateReader(
            @SerialName("qr_size_mm")
            val qrSizeInMm: Float? = null,
        )
    }

    // No @SerialName here, so JSON keys must match the Kotlin property names exactly. Every field
    // defaults to null, so any key may be omitted.
    @Serializable
    data class UiRelated(
        val openResultInfoSection: Boolean? = null,
        val blackenAlpha: Float? = null,
        val scanBackgroundColor: String? = null,
        val finderInnerFrame: FinderInnerFrame? = null,
        val finderOuterFrame: FinderOuterFrame? = null,
        val guidanceMessageOptions: GuidanceMessageOptions? = null,
        val promoButtonsColorPalette: List<String>? = null,
    )
}
