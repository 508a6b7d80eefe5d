/*
 * Bundles the capture settings recorded with an image: frame size, zoom, optional location, torch
 * state, and the camera IDs, values and setup result. The nullable sensor readings default to
 * null.
 */
package com.ralvovex.valigate.model.image

import android.util.Size
import com.ralvovex.valigate.model.camera.CameraController
import com.ralvovex.valigate.model.camera.CameraValues
import com.ralvovex.valigate.model.location.Location

data class ImageMetaData(
    val size: Size,
    val zoom: Float,
    val location: Location?,
    val isTorchEnabled: Boolean = false,
    val iso: Int? = null,
    val lensPosition: Float? = null,
    val exposureTime: Long? = null,
    val cameraIdsConfig: CameraController.CameraIdsConfig,
    val cameraValues: CameraValues,
    val cameraSetupResult: CameraController.CameraSetupResult,
)
