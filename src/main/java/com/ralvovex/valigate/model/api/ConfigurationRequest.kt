/*
 * Describes a client's configuration request, with each property mapped to a snake_case JSON key
 * by its @SerialName for kotlinx.serialization.
 */
package com.ralvovex.valigate.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only lastUpdated and geoLocation have defaults, so they may be omitted; decoding input that
 * lacks any other field throws a SerializationException.
 */
@Serializable
data class ConfigurationRequest(
    @SerialName("last_updated")
    val lastUpdated: String? = null,

    @SerialName("app_version")
    val appVersion: String,

    @SerialName("sdk_version")
    val sdkVersion: String,

    @SerialName("app_type")
    val appType: String,

    @SerialName("valigate_app_id")
    val valigateAppId: String,

    @SerialName("configuration_id")
    val configurationId: String,

    @SerialName("phone")
    val phone: PhoneParameters.PhoneParameter,

    @SerialName("geo_location")
    val geoLocation: GeoLocation? = null,

    @SerialName("logical_cameras")
    val logicalCameras: List<LogicalCamera>
)
