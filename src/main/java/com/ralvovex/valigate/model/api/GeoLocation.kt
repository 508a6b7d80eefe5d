/*
 * Serializable position record: longitude and latitude as doubles, plus a float accuracy.
 */
package com.ralvovex.valigate.model.api

import kotlinx.serialization.Serializable

@Serializable
data class GeoLocation(
    val longitude: Double,
    val latitude: Double,
    val accuracy: Float
)
