/*
 * Wraps Android's Camera2 API in small helpers for checking logical and physical camera ids,
 * reading characteristics, opening capture sessions, building preview requests and computing the
 * preview transform matrix. Most characteristic getters dereference their key with !!, so they
 * throw when a device omits the key; tryGetCameraCharacteristics instead turns any failure into
 * null. The string functions map API constants to readable text for log output, and debugPrint and
 * printCamcorderSize only log. previewRequest takes its device from an existing session, so it can
 * be built only once a session such as createCaptureSession's exists.
 */
package com.ralvovex.valigate.model.camera

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.CamcorderProfile
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.util.Size
import android.util.SizeF
import android.view.Surface
import com.ralvovex.valigate.model.image.times
import com.ralvovex.valigate.model.image.toRectF
import timber.log.Timber

/**
 * Looks the id up in the manager's full cameraIdList; when it is missing, a warning lists every
 * known id, but the caller still only gets the boolean.
 */
fun CameraManager.isLogicalCameraAvailable(cameraId: String): Boolean {
    val logicalCameras = cameraIdList.asList()
    return (cameraId in logicalCameras).also {
        if (!it) {
            Timber.w("camera $cameraId not available, available cameras: $logicalCameras")
        }
    }
}

/**
 * Catches every exception, for example from an unknown id, and returns null, so callers must
 * handle null characteristics.
 */
fun CameraManager.tryGetCameraCharacteristics(cameraId: String) = try {
    getCameraCharacteristics(cameraId)
} catch (ex: Exception) {
    Timber.e(ex, "error getting characteristics of camera $cameraId")
    null
}

/**
 * Below API 28, getPhysicalCameraIdsOrNull yields null, so this returns false and warns on those
 * devices whatever the id.
 */
fun CameraCharacteristics.isPhysicalCameraAvailable(physicalCameraId: String): Boolean {
    val physicalCameras = getPhysicalCameraIdsOrNull()
    return (physicalCameras?.contains(physicalCameraId)
        ?: false).also {
        if (!it) {
            Timber.w("physical camera $physicalCameraId not available, available physical cameras: $physicalCameras")
        }
    }
}

/**
 * physicalCameraIds exists only from API 28 (P); null means the platform cannot report physical
 * cameras, which is distinct from an empty list.
 */
fun CameraCharacteristics.getPhysicalCameraIdsOrNull() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    physicalCameraIds.toList()
else
    null

/**
 * From P on, each surface is wrapped in an OutputConfiguration bound to physicalCameraId, and
 * session callbacks run through handler::post as the executor; before P the physical id is
 * ignored.
 */
fun CameraDevice.createCaptureSession(
    surfaces: List<Surface>,
    physicalCameraId: String?,
    callback: CameraCaptureSession.StateCallback,
    handler: Handler
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val configurations = surfaces.map { surface ->
            OutputConfiguration(surface).apply { setPhysicalCameraId(physicalCameraId) }
        }
        val sessionConfig = SessionConfiguration(
            SessionConfiguration.SESSION_REGULAR,
            configurations,
            handler::post,
            callback
        )
        // Resolves to the member overload taking a SessionConfiguration, since members win over
        // extensions, so this does not recurse.
        createCaptureSession(sessionConfig)
    } else {
        // Also resolves to the member overload taking surfaces, callback and handler, so it does
        // not recurse into this extension.
        createCaptureSession(surfaces, callback, handler)
    }
}

/**
 * Throws NullPointerException if the key is absent, like the other !! getters below.
 */
fun CameraCharacteristics.getHardwareLevel() = get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)!!

// orders the hardware levels by capability, lowest first; -1 for unknown levels
fun CameraCharacteristics.getComparableHardwareLevel(): Int =
    when (getHardwareLevel()) {
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> 0
        // EXTERNAL ranks between legacy and limited; on releases before P a matching value is
        // treated as unknown (-1).
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                1
            } else {
                -1
            }
        }
        // A check such as level >= 2 accepts limited (2), full (3) and level 3 (4), but rejects
        // legacy (0), external (1) and unknown (-1).
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> 2
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> 3
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> 4
        else -> -1
    }

fun CameraCharacteristics.isFacingBack() = getLensFacing() == CameraCharacteristics.LENS_FACING_BACK

fun CameraCharacteristics.getLensFacing() = get(CameraCharacteristics.LENS_FACING)!!

/**
 * Missing keys fall back to a null focal length list, a 0x0 physical size and a max zoom of 1,
 * meaning no digital zoom.
 */
fun CameraCharacteristics.getCameraValues(): CameraValues {
    return CameraValues(
        lensInfoAvailableFocalLengths = get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS )?.toList(),
        sensorInfoPhysicalSize = get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: SizeF(0f, 0f),
        maxZoom = get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM )?.toFloat() ?: 1f
    )
}

fun CameraCharacteristics.isTorchAvailable() = get(CameraCharacteristics.FLASH_INFO_AVAILABLE)!!

/**
 * Gives the active array in sensor pixels; the Rect passed to setZoom as crop region is measured
 * in these coordinates.
 */
fun CameraCharacteristics.getSensorArraySize() = get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!

fun CameraCharacteristics.getScalerStreamConfigurationMap() = get(
    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
)!!

/**
 * The reified type lets callers write getOutputSizes<SurfaceTexture>() without passing a Class;
 * the result is null when that class is not a supported output.
 */
inline fun <reified T> StreamConfigurationMap.getOutputSizes(): List<Size>? {
    return getOutputSizes(T::class.java)?.asList()
}

/**
 * A null size list becomes empty, so validatePreviewSize would then warn about any preview size.
 */
fun CameraCharacteristics.getPreviewSizes() = getScalerStreamConfigurationMap()
    .getOutputSizes<SurfaceTexture>()
    ?: emptyList()

/**
 * Only logs a warning; the unsupported size is neither rejected nor replaced.
 */
fun CameraCharacteristics.validatePreviewSize(previewSize: Size) {
    val possibleSizes = getPreviewSizes()
    if (previewSize !in possibleSizes) {
        Timber.w("the configured preview size $previewSize is not supported, possible sizes: $possibleSizes")
    }
}

fun printCamcorderSize(cameraId: String) {
    try {
        // From API 31, getAll takes the string id and may return several video profiles; the older
        // path parses the id as an Int, and any failure there, such as a non-numeric id, is caught
        // and logged at info level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            CamcorderProfile.getAll(cameraId, CamcorderProfile.QUALITY_HIGH)
                ?.videoProfiles
                ?.forEach {
                    Timber.v("high quality camcorder size: ${it.width}x${it.height}")
                }
        } else {
            CamcorderProfile.get(cameraId.toInt(), CamcorderProfile.QUALITY_HIGH).run {
                Timber.v("high quality camcorder size: ${videoFrameWidth}x$videoFrameHeight")
            }
        }
    } catch (e: Exception) {
        Timber.i(e, "error reading camcorder info")
    }
}

/**
 * Logs the hardware level, the sizes for SurfaceTexture and ImageReader outputs, then the sizes
 * for every output format the map advertises.
 */
fun CameraCharacteristics.debugPrint() {
    val configMap = getScalerStreamConfigurationMap()

    val hardwareLevel = hardwareLevelString(getHardwareLevel())
    Timber.i("hardware level: $hardwareLevel")

    val surfaceTextureSizes = configMap.getOutputSizes<SurfaceTexture>()
    Timber.v("surface sizes: $surfaceTextureSizes")

    val imageReaderSizes = configMap.getOutputSizes<ImageReader>()
    Timber.v("reader  sizes: $imageReaderSizes")

    configMap.outputFormats.asList().forEach { format ->
        configMap.getOutputSizes(format).asList().let { sizes ->
            Timber.v("${printImageFormat(format)}: $sizes")
        }
    }
}

/**
 * A when without subject lets the external branch add its API check; any level matching no branch
 * is printed with its raw number.
 */
fun hardwareLevelString(level: Int) = when {
    level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "legacy"
    level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "limited"
    level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "full"
    level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "level 3"
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "external"
    else -> "unknown($level)"
}

fun autoFocusModeString(mode: Int?) = when (mode) {
    CaptureRequest.CONTROL_AF_MODE_OFF -> "off"
    CaptureRequest.CONTROL_AF_MODE_AUTO -> "auto"
    CaptureRequest.CONTROL_AF_MODE_MACRO -> "macro"
    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO -> "continuous_video"
    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE -> "continuous_picture"
    CaptureRequest.CONTROL_AF_MODE_EDOF -> "edof"
    // A null mode prints "null", separate from an unrecognised value.
    null -> "null"
    else -> "unknown($mode)"
}

fun autoFocusStateString(state: Int?) = when (state) {
    CaptureResult.CONTROL_AF_STATE_INACTIVE -> "inactive"
    CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN -> "passive_scan"
    CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED -> "passive_focused"
    CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN -> "active_scan"
    CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED -> "focused_locked"
    CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED -> "not_focused_locked"
    CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED -> "passive_unfocused"
    null -> "null"
    else -> "unknown($state)"
}

/**
 * If two listed constants share a value, the earlier branch's name is returned.
 */
fun printImageFormat(format: Int) = when (format) {
    ImageFormat.UNKNOWN -> "UNKNOWN"
    ImageFormat.JPEG -> "JPEG"
    ImageFormat.RGB_565 -> "RGB_565"
    PixelFormat.RGBA_8888 -> "RGBA_8888"
    PixelFormat.RGBX_8888 -> "RGBX_8888"
    ImageFormat.NV16 -> "NV16"
    ImageFormat.NV21 -> "NV21"
    ImageFormat.YV12 -> "YV12"
    ImageFormat.YUY2 -> "YUY2"
    ImageFormat.YUV_420_888 -> "YUV_420_888"
    ImageFormat.YUV_422_888 -> "YUV_422_888"
    ImageFormat.YUV_444_888 -> "YUV_444_888"
    PixelFormat.RGB_888 -> "RGB_888"
    PixelFormat.RGBA_F16 -> "RGBA_F16"
    PixelFormat.RGBA_1010102 -> "RGBA_1010102"
    ImageFormat.DEPTH16 -> "DEPTH16"
    ImageFormat.DEPTH_POINT_CLOUD -> "DEPTH_POINT_CLOUD"
    ImageFormat.DEPTH_JPEG -> "DEPTH_JPEG"
    ImageFormat.RAW_PRIVATE -> "RAW_PRIVATE"
    ImageFormat.RAW10 -> "RAW10"
    ImageFormat.RAW12 -> "RAW12"
    ImageFormat.RAW_SENSOR -> "RAW_SENSOR"
    ImageFormat.FLEX_RGBA_8888 -> "FLEX_RGBA_8888"
    ImageFormat.FLEX_RGB_888 -> "FLEX_RGB_888"
    ImageFormat.HEIC -> "HEIC"
    ImageFormat.JPEG_R -> "JPEG_R"
    ImageFormat.PRIVATE -> "PRIVATE"
    PixelFormat.TRANSPARENT -> "TRANSPARENT"
    PixelFormat.TRANSLUCENT -> "TRANSLUCENT"
    PixelFormat.OPAQUE -> "OPAQUE"
    else -> "unknown($format)"
}

fun cameraDeviceErrorString(err: Int) = when (err) {
    CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "ERROR_CAMERA_IN_USE"
    CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "ERROR_MAX_CAMERAS_IN_USE"
    CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "ERROR_CAMERA_DISABLED"
    CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "ERROR_CAMERA_DEVICE"
    CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "ERROR_CAMERA_SERVICE"
    else -> "UNKNOWN($err)"
}

/**
 * The scale is the width ratio, so the scaled preview matches the view's width; for example a view
 * width of 1080 over a preview width of 1440 gives 0.75. Its height may then be larger or smaller
 * than the view's.
 */
fun calculateTransform(viewSize: Size, previewSize: Size): Matrix {
    val scale = viewSize.width.toDouble() / previewSize.width
    val scaledPreview = previewSize * scale
    Timber.d("chosen preview size: $previewSize, view: $viewSize, scaled preview: $scaledPreview")

    val viewRect = viewSize.toRectF()
    val previewRect = scaledPreview.toRectF()
    // Shifting by the centre difference puts the scaled preview rect centrally over the view, so
    // any height excess is split equally above and below.
    val dx = viewRect.centerX() - previewRect.centerX()
    val dy = viewRect.centerY() - previewRect.centerY()
    previewRect.offset(dx, dy)

    return Matrix().also {
        // FILL maps the whole view rect onto the centred preview rect, scaling each axis
        // independently.
        it.setRectToRect(viewRect, previewRect, Matrix.ScaleToFit.FILL)
    }
}

/**
 * Both keys are written on the same builder, which is returned for chaining.
 */
fun CaptureRequest.Builder.setAutoFocus(afMode: Int, afTrigger: Int) = apply {
    set(CaptureRequest.CONTROL_AF_MODE, afMode)
    set(CaptureRequest.CONTROL_AF_TRIGGER, afTrigger)
}

/**
 * Camera2 honours FLASH_MODE only when the AE mode is ON or OFF, not an auto-flash mode, so AE is
 * forced to ON first.
 */
fun CaptureRequest.Builder.setTorch(enable: Boolean) = apply {
    set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
    set(CaptureRequest.FLASH_MODE, if (enable) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
}

/**
 * The crop region is in active-array coordinates, so a smaller Rect gives a stronger digital zoom.
 */
fun CaptureRequest.Builder.setZoom(zoomValue: Rect) = apply {
    set(CaptureRequest.SCALER_CROP_REGION, zoomValue)
}

fun CameraCaptureSession.previewRequest(
    textureViewWrapper: TextureViewWrapper,
    lazyImageReader: LazyImageReader
) = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
    listOf(
        textureViewWrapper.previewSurface,
        lazyImageReader.require().surface
    ).forEach { addTarget(it) }
}
