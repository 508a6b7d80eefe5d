/*
 * Turns a raw configuration string into typed settings for camera, API endpoints, UI and program
 * behaviour, filling in a fallback wherever a field is absent. A ValigateReader is built from the
 * string and product indexes when the object is created, and its parsed configuration is read
 * once, on first use, through the lazy value. Most getters read from that parsed configuration
 * each time they are called. recalculateValues is the one mutating step: it combines configured
 * optics with camera metadata to produce the zoom factors and expected QR size that
 * calculatedValues then exposes.
 */
package com.ralvovex.valigate.model.configuration

import android.util.Size
import android.util.SizeF

import androidx.compose.ui.graphics.Color

import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.model.camera.CameraController
import com.ralvovex.valigate.model.camera.CameraValues
import com.ralvovex.valigate.model.valigate.DEFAULT_HYBRID_CONFIG_API_TIMEOUT_MS
import com.ralvovex.valigate.model.valigate.DEFAULT_HYBRID_VERIFY_API_TIMEOUT_MS
import com.ralvovex.valigate.model.valigate.ValigateConfiguration
import com.ralvovex.valigate.model.valigate.ValigateReader
import com.ralvovex.valigate.ui.ScanResultProvider

import kotlin.math.max
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

import timber.log.Timber

data class ConfigurationWrapper(
    internal val id: String,
    internal val appId: String,
    internal val sdkVersion: String,
    internal val appVersion: String,
    internal val unprocessedConfiguration: String,
    internal val productIndex: Int = 0,
    internal val overrideProductIndex: Int? = null
) {
    internal val reader = ValigateReader(unprocessedConfiguration, productIndex, overrideProductIndex)

    /**
     * Parsed on first access only, so later getters all see the same configuration object.
     */
    internal val value by lazy { reader.configuration }

    // Calculated values cached here
    data class CalculatedValues(
        val zoomNear: Float,
        val zoomFar: Float,
        val zoomDesired: Float,
        val qrSizeInPx: Float
    )

    /**
     * These values stay in effect until recalculateValues runs for the first time.
     */
    internal var calculatedValues = CalculatedValues(4f, 2f, 4f, 100f) // Default fallbacks
        private set

    /**
     * Works out how many preview pixels one millimetre spans at zoom 1, then derives zoom from
     * that figure. Example with defaults and a 1920x1080 preview: camResolution = 1920 × 0.0085001
     * ≈ 16.32, qrSizeInPx ≈ 10.001 × 16.32 ≈ 163.2, zoomDesired ≈ 40.001 / 16.32 ≈ 2.45, near ≈
     * 2.45 and far ≈ 1.23, if maxZoom allows.
     */
    internal fun recalculateValues(previewSize: Size, values: CameraValues) {
        val camRel = value.cameraRelated
        val desiredResolution = camRel?.desiredResolution ?: 40.001f
        val p16to9 = camRel?.optics?.preview16to910mmAtClosestFocus ?: 0.085001f
        val optics2 = camRel?.optics2

        val useOptics2 = optics2?.useOptics2
        val optimumDistanceMM: Float = optics2?.optimumDistanceMm ?: 100.001f
        val qrSizeInMM: Float = value.readerConfig?.valigateReader?.qrSizeInMm ?: 10.001f


        // The longer preview side is used, whatever the orientation.
        val maxDimension = max(previewSize.width, previewSize.height).toFloat()

        // Metadata
        val fMM = values.lensInfoAvailableFocalLengths?.firstOrNull()?:-1f
        val sensorSizeMM = max( (values.sensorInfoPhysicalSize?.width) ?:-1f, (values.sensorInfoPhysicalSize?.height)?:-1f)

        var _p16to9 = p16to9
        // The strict fMM < optimumDistanceMM check keeps optimumDistanceMM/fMM above 1, so the
        // magnification denominator stays positive and is never zero. Example: fMM 4, distance 100
        // gives magnification 1/24 ≈ 0.0417; with a 6 mm sensor, _p16to9 ≈ 0.417 / 6 ≈ 0.0694.
        if (useOptics2==1 && fMM>0 && fMM < (optimumDistanceMM) && sensorSizeMM > 0){
            val magnification = 1/(optimumDistanceMM/fMM-1)
            _p16to9 = (magnification*10)/sensorSizeMM
            Timber.v(
                "xxx: p16to9: $_p16to9, qrSizeMM: $qrSizeInMM, " +
                        "sensorSizePx: $maxDimension, optimumDistanceMM: $optimumDistanceMM, " +
                        "fMM: $fMM, sensorSizeMM: $sensorSizeMM, magnification: $magnification, " +
                        "qrSizePx: ${_p16to9*maxDimension}"
            )
        }
        // _p16to9 is the value per 10 mm, so dividing by 10 gives a per-millimetre scale.
        val camResolution = maxDimension * (_p16to9/10)

        val requiredQRSizeAtZoom1 = qrSizeInMM*camResolution

        val zoomDesired = desiredResolution / camResolution
        val maxAvailableZoom = values.maxZoom

        // coerceIn needs maxAvailableZoom to be at least 1, or it throws because the range would
        // be empty. Far zoom is half the desired zoom, and both are kept at 1 or above.
        val zoomNearFactor = zoomDesired.coerceIn(1f, maxAvailableZoom)
        val zoomFarFactor = (zoomDesired/2).coerceIn(1f, maxAvailableZoom)

        Timber.v("xxx: desiredResolution: $desiredResolution, camResolution: $camResolution, requiredQRSizeAtZoom1: $requiredQRSizeAtZoom1, zoomDesired: $zoomDesired, zoomNearFactor: $zoomNearFactor, zoomFarFactor: $zoomFarFactor")

        calculatedValues = CalculatedValues(
            zoomNear = zoomNearFactor,
            zoomFar = zoomFarFactor,
            qrSizeInPx = requiredQRSizeAtZoom1,
            zoomDesired = zoomDesired
        )
        Timber.d("recalculated values: $calculatedValues")
    }

    /**
     * Returns null when no logical camera id is configured, even if other camera ids are present.
     */
    internal val cameraConfig: CameraController.CameraIdsConfig?
        get() {
            return value.cameraRelated?.logicalCameraId?.let {
                CameraController.CameraIdsConfig(
                    logicalCameraId = it,
                    physicalCameraId = value.cameraRelated?.physicalCameraId,
                    forceCameraId = value.cameraRelated?.forceCameraId ?: false
                )
            }
        }

    internal val verifyApi: String
        get() {
            return value.apiEndpoints?.verifyApi
                ?: "https://backend.example/3PQ6/api/valigate/v1/verify"
        }

    private val promoApi: String
        get() {
            return value.apiEndpoints?.promoApi
                ?: "https://backend.example/3PQ6/api/crm_buttons/enabled/"
        }

    private val promoAssetsApi: String
        get() {
            return value.apiEndpoints?.promoAssetsApi
                ?: "https://backend.example/"
        }

    private val promoFeedbackApi: String?
        get() {
            return value.apiEndpoints?.promoFeedbackApi
        }
    internal val reportApi: String
        get() {
            return value.apiEndpoints?.reportApi
                ?: "https://backend.example/3PQ6/api/v3/report/"
        }

    private fun getShouldOpenScanResultInfoSection(): Boolean {
        return value.uiRelated?.openResultInfoSection ?: false
    }

    /**
     * One colour string that fails to parse makes the whole palette null, not only that entry.
     */
    private fun getPromoButtonsColorPalette(): List<Color>? {
        return try {
            value.uiRelated?.promoButtonsColorPalette?.map { Color(android.graphics.Color.parseColor(it)) }
        } catch (e: Exception) {
            Timber.e(e, "Error parsing promo button colors")
            null
        }
    }

    private fun isPromoButtonsHeaderVisible(): Boolean {
        return value.programBehaviorRelated?.isPromoButtonsHeaderVisible ?: true
    }

    fun isLocationRequired(): Boolean {
        return value.programBehaviorRelated?.isGpsRequired ?: true
    }

    /**
     * Built again on each access, so it always follows the current parsed configuration.
     */
    internal val resultConfiguration: ScanResultProvider.ResultConfig
        get() = ScanResultProvider.ResultConfig(
            promoApi,
            promoFeedbackApi,
            promoAssetsApi,
            getShouldOpenScanResultInfoSection(),
            isPromoButtonsHeaderVisible(),
            getPromoButtonsColorPalette()
        )

    /**
     * "offline" is honoured only when running as an SDK and otherwise becomes ONLINE. Null or
     * unrecognised values also become ONLINE.
     */
    internal val connectivityMode: ConnectivityMode
        get() {
            return when (value.programBehaviorRelated?.connectivityMode) {
                "online" -> ConnectivityMode.ONLINE
                "hybrid" -> ConnectivityMode.HYBRID
                "offline" -> if (Valigate.settings.isSdk) {
                    ConnectivityMode.OFFLINE
                } else {
                    ConnectivityMode.ONLINE
                }
                else -> ConnectivityMode.ONLINE
            }
        }

    /**
     * A missing timeout falls back to the shared default, with the number read as milliseconds.
     */
    internal val hybridConfigTimeout: Duration
        get() {
            val milliseconds = value.programBehaviorRelated?.configApiTimeoutInMs ?: DEFAULT_HYBRID_CONFIG_API_TIMEOUT_MS
            return milliseconds.milliseconds
        }

    internal val hybridVerifyTimeout: Duration
        get() {
            val milliseconds = value.programBehaviorRelated?.verifyApiTimeoutInMs ?: DEFAULT_HYBRID_VERIFY_API_TIMEOUT_MS
            return milliseconds.milliseconds
        }

    fun isProductIndexAvailable(): Boolean {
        return reader.isProductIndexAvailable()
    }

    /**
     * When no capability is given the level defaults to 1, so the popup stays hidden unless a
     * level below 1 is configured and the flag is on.
     */
    internal val shouldShowTryAnywayPopup: Boolean
        get() {
            val currentLevel = value.capability?.level ?: 1f
            val popupConfigEnabled = value.programBehaviorRelated?.showTryAnywayPopup ?: false

            // Only below full capability level and when enabled in the configuration
            return currentLevel < 1.0f && popupConfigEnabled
        }

    enum class ConnectivityMode {
        ONLINE,
        HYBRID,
        OFFLINE
    }
}
