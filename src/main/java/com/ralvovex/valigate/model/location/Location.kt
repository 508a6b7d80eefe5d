/*
 * Immutable position holding latitude, longitude and accuracy, built from a platform fix by
 * toLocation.
 */
package com.ralvovex.valigate.model.location

data class Location(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float
) {
    companion object {
        fun android.location.Location.toLocation() =
            Location(latitude, longitude, accuracy)
    }
}
