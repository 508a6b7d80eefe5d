package com.ralvovex.valigate.model.valigate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so with default decoder settings both keys must be present, though
 * either may be null.
 */
@Serializable
class ValigateConfiguration(
    @SerialName("target_short_side") val iOSTargetShortSide: Int?,
    @SerialName("ui_related") val uiRelated: UiRelated?,
) {

    /**
     * A missing "paths" key decodes to null, not an empty map.
     */
    @Serializable
    class UiRelated(
        val paths: HashMap<String, PathSize>? = null,
    ) {
        // Optional size and scale of a path; every value may be left out.
        @Serializable
        data class PathSize(
            val width: Int? = null,
            val height: Int? = null,
            @SerialName("scale_x") val scaleX: Float? = null,
            @SerialName("scale_y") val scaleY: Float? = null,
        )
    }

}
