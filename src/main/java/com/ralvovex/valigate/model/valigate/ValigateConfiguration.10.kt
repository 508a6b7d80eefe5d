package com.ralvovex.valigate.model.valigate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable so kotlinx.serialization can decode it; UI settings live in nested types.
 */
@Serializable
class ValigateConfiguration {

    /**
     * Every render option defaults to null, so a payload omitting any key still decodes.
     */
    @Serializable
    class UiRelated {
        // How paths are drawn: colors, stroke width, blend mode, line caps, joins and miter limit.
        @Serializable
        data class PathRenderOptions(
            val colors: List<String>? = null,
            @SerialName("stroke_width") val strokeWidth: Float? = null,
            @SerialName("blend_mode") val blendMode: String? = null,
            @SerialName("line_cap") val lineCap: String? = null,
            @SerialName("line_join") val lineJoin: String? = null,
            @SerialName("line_miter") val lineMiter: Float? = null,
        )
    }
}
