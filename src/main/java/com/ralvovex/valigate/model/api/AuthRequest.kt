/*
 * Holds the JSON body of an authentication request for kotlinx.serialization; @SerialName maps
 * properties to snake_case keys, and unannotated ones such as phone, camera and mode keep their
 * own names.
 */
package com.ralvovex.valigate.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * geoLocation has no default, so callers must pass it even when null; config and verificationData
 * default to null and, under the default Json setting encodeDefaults = false, are left out when
 * unset.
 */
@Serializable
data class AuthRequest(
    @SerialName("valigate_app_id") val valigateAppId: String,
    @SerialName("valigate_product_id") val valigateProductId: String,
    @SerialName("app_version") val appVersion: String,
    @SerialName("sdk_version") val sdkVersion: String,
    @SerialName("app_type") val appType: String,
    @SerialName("installation_id") val installationId: String,
    @SerialName("configuration_id") val configurationId: String,
    val phone: PhoneParameters.PhoneParameter,
    val camera: Camera,
    @SerialName("geo_location") val geoLocation: GeoLocation?,
    val mode: String,
    val config: JsonObject? = null,
    @SerialName("verification_data") val verificationData: JsonObject? = null,
) {
    /**
     * Coordinates are Double while accuracy is Float.
     */
    @Serializable
    data class GeoLocation(
        val longitude: Double,
        val latitude: Double,
        val accuracy: Float,
    )

    /**
     * Every field defaults to null, so Camera() is valid and encodes to an empty object under
     * default Json settings.
     */
    @Serializable
    data class Camera(
        @SerialName("zoom_used") val zoomUsed: Float? = null,
        @SerialName("zoom_desired") val zoomDesired: Float? = null,
        @SerialName("zoom_max") val zoomMax: Float? = null,
        @SerialName("focal_length") val focalLength: Float? = null,
        @SerialName("logical_camera_used") val logicalCameraUsed: String? = null,
        @SerialName("physical_camera_used") val physicalCameraUsed: String? = null,
        @SerialName("camera_usage_result") val cameraUsageResult: Int? = null,
    )
}
