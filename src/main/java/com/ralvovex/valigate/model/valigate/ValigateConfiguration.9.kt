package com.ralvovex.valigate.model.valigate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Container with no properties, so its encoded form is an empty object. Nested settings decode
 * from snake_case keys given by SerialName, so renaming a Kotlin property keeps the format. Every
 * field defaults to null, so a missing key yields null instead of a decoding failure.
 */
@Serializable
class ValigateConfiguration {
    /**
     * Object containing UI-related settings
     *
     */
    @Serializable
    class UiRelated {

        /**
         * Data  class containing UI-related settings for the finder outer frame
         *
         */
        @Serializable
        data class FinderOuterFrame(
            /**
             * Size of the outline
             *
             */
            @SerialName(value = "size")
            val size: PathSize? = null,
            /**
             * Path of the outline
             *
             */
            @SerialName(value = "path")
            val path: String? = null,
            /**
             * Rendering options of the highlight
             *
             */
            @SerialName(value = "highlight")
            val highlight: PathRenderOptions? = null,
        )

        /**
         * Object containing UI-related settings for the guidance message
         *
         */
        @Serializable
        data class GuidanceMessageOptions(
            /**
             * Text color of guidance message
             *
             */
            @SerialName(value = "text_color")
            val textColor: String? = null,
            /**
             * Shadow color of the guidance message
             *
             */
            @SerialName(value = "shadow_color")
            val shadowColor: String? = null,
            /**
             * Relative position of the guidance message
             *
             */
            @SerialName(value = "vertical_bias")
            val verticalBias: Float? = null,
        )

    }

}
