package com.ralvovex.valigate.model.camera

import com.ralvovex.valigate.model.image.GrayscaleImage
import com.ralvovex.valigate.model.image.ImageMetaData
import com.ralvovex.valigate.model.location.Location.Companion.toLocation

/**
 * Describes each preview frame with the camera's current state and the latest location.
 */
class MetaDataCreator(
    private val cameraController: CameraController,
    private val location: () -> android.location.Location?,
) {
    /**
     * The metadata of [image]: its size, the zoom, torch and capture values, the camera setup and
     * the location, as they are now.
     */
    fun forPreviewImage(image: GrayscaleImage): ImageMetaData {
        val captureValues = cameraController.captureValues
        val cameraSetup = cameraController.cameraSetup
        return ImageMetaData(
            size = image.size,
            zoom = cameraController.previewZoom,
            location = location()?.toLocation(),
            isTorchEnabled = cameraController.isTorchEnabled,
            iso = captureValues.iso,
            lensPosition = captureValues.lensPosition,
            exposureTime = captureValues.exposureTime,
            cameraIdsConfig = cameraSetup.idsConfig,
            cameraValues = cameraController.cameraValues,
            cameraSetupResult = cameraSetup.setupResult,
        )
    }
}
