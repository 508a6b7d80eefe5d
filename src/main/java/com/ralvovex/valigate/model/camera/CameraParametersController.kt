/*
 * Reads camera characteristics from the system CameraManager and turns them into plain data
 * records. findBackCameras pairs each camera id with its characteristics, keeps those accepted by
 * isFacingBack and sorts them by getComparableHardwareLevel, highest first.
 * collectCameraParameters builds one record per such logical camera plus one per physical camera
 * id it lists, and defaultCameraId takes the first camera in that order. Every call queries the
 * manager again, since nothing is cached.
 */
package com.ralvovex.valigate.model.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.util.SizeF

import androidx.core.content.ContextCompat

class CameraParametersController(context: Context) {
    data class LogicalDeviceCameraParameters(val parameters: CameraParameters,
                                             val physicalCameraParameters: List<CameraParameters>)

    data class DeviceCameras(val logicalCameras: List<LogicalDeviceCameraParameters>)

    data class CameraParameters(
        val id: String,
        val yuvSizes: List<Size>,
        val maxZoom: Float,
        val hardwareLevel: String,
        val lensInfoFocusDistanceCalibration: Int?,
        val lensInfoMinimumFocusDistance: Float?,
        val lensInfoHyperfocalDistance: Float?,
        val lensInfoAvailableFocalLengths: List<Float>?,
        val sensorInfoPhysicalSize: SizeF?,
    )

    /**
     * The cast to the non-null type makes construction throw if the service lookup returns null.
     */
    private val cameraManager: CameraManager =
        ContextCompat.getSystemService(context, CameraManager::class.java) as CameraManager

    /**
     * Combines values from getCameraValues with three lens keys read directly; each of those three
     * is null when the device does not report that key.
     */
    private fun cameraParameters(id: String, characteristics: CameraCharacteristics) : CameraParameters {
        val cameraValues = characteristics.getCameraValues()
        return CameraParameters(
            id,
            characteristics.getPreviewSizes(),
            cameraValues.maxZoom,
            hardwareLevelString(characteristics.getHardwareLevel()),
            characteristics.get(
                CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION),
            characteristics.get(
                CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE),
            characteristics.get(
                CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE),
            cameraValues.lensInfoAvailableFocalLengths,
            cameraValues.sensorInfoPhysicalSize
        )
    }

    private fun findBackCameras(): List<Pair<String, CameraCharacteristics>> {
        return cameraManager.cameraIdList.map {
            Pair(it, cameraManager.getCameraCharacteristics(it))
        }.filter {
            it.second.isFacingBack()
        }.sortedByDescending {
            // The sort is stable, so cameras with equal levels keep their cameraIdList order.
            it.second.getComparableHardwareLevel()
        }
    }

    fun collectCameraParameters() : DeviceCameras {
        return DeviceCameras(findBackCameras().map { (id, characteristics) ->
            LogicalDeviceCameraParameters(
                cameraParameters(id, characteristics),
                characteristics.getPhysicalCameraIdsOrNull()?.map {
                    // When getPhysicalCameraIdsOrNull gives null, the physical list becomes empty
                    // rather than null.
                    cameraParameters(it, cameraManager.getCameraCharacteristics(it))
                } ?: emptyList()
            )
        })
    }

    fun defaultCameraId() : String {
        // first() throws NoSuchElementException when no camera passes the filter, for example on a
        // device with only front cameras.
        return findBackCameras().first().first
    }
}
