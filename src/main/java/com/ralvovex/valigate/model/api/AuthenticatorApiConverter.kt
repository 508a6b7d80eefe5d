package com.ralvovex.valigate.model.api

import android.content.Context
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.model.Preferences
import com.ralvovex.valigate.model.camera.CameraController
import com.ralvovex.valigate.model.configuration.ConfigurationWrapper
import com.ralvovex.valigate.model.image.ImageMetaData
import com.ralvovex.valigate.model.location.Location
import com.ralvovex.valigate.model.valigate.DEFAULT_MODE_NAME
import com.ralvovex.valigate.model.valigate.DEFAULT_PRODUCT_NAME
import kotlinx.serialization.json.JsonObject

/**
 * Builds the authentication request body from captured image metadata. It combines per-capture
 * data with app-wide values taken from the configuration wrapper and from stored preferences.
 */
class AuthenticatorApiConverter(
    private val context: Context,
    private val configuration: ConfigurationWrapper
) {

    /**
     * Maps a location into the request's geo type. The arguments go in the order longitude,
     * latitude, accuracy.
     */
    private fun convert(location: Location): AuthRequest.GeoLocation {
        return AuthRequest.GeoLocation(location.longitude, location.latitude, location.accuracy)
    }

    /**
     * Assembles the request. The caller's JSON object is passed through as the last field, and a
     * missing location yields a null geo location.
     */
    suspend fun convert(data: ImageMetaData, json: JsonObject): AuthRequest {

        // The installation id is read from preferences on every call rather than kept in the
        // converter.
        val installationId = Preferences(context).requireInstallationId()
        // If no configuration has been parsed, or it names no active product, the default product
        // name is used. The mode name below falls back the same way.
        val loadedProductName: String = configuration.value.parsingResult?.activeProductName ?: DEFAULT_PRODUCT_NAME
        val loadedModeName: String = configuration.value.parsingResult?.activeModeName ?: DEFAULT_MODE_NAME
        val additionalAppConfig = configuration.reader.parsedConfiguration

        // Zoom near and desired come from the configuration's calculated values. Max zoom, the
        // first focal length (null if the list is absent or empty) and the camera ids come from
        // the capture data.
        val camera = AuthRequest.Camera(
            configuration.calculatedValues.zoomNear,
            configuration.calculatedValues.zoomDesired,
            data.cameraValues.maxZoom,
            data.cameraValues.lensInfoAvailableFocalLengths?.firstOrNull(),
            data.cameraIdsConfig.logicalCameraId,
            data.cameraIdsConfig.physicalCameraId,
            // numeric code reported for how the camera was chosen
            when (data.cameraSetupResult) {
                // Used as an expression, this when must cover every setup result, so a new result
                // will not compile until it gets a code here.
                CameraController.CameraSetupResult.DEFAULT_CAMERA_CHOSEN -> 0
                CameraController.CameraSetupResult.ACCORDING_TO_CONFIGURATION -> 1
                CameraController.CameraSetupResult.DEFAULT_CHOSEN_CONFIGURATION_CAMERA_NOT_AVAILABLE -> 2
                CameraController.CameraSetupResult.DEFAULT_CHOSEN_CAMERA_INITIALIZATION_ERROR -> 3
            },
        )

        // The arguments are positional, so their order must match the AuthRequest constructor's
        // parameter order.
        return AuthRequest(
            configuration.appId,
            loadedProductName,
            Valigate.settings.appVersion,
            Valigate.version(),
            Valigate.settings.appType,
            installationId,
            configuration.id,
            PhoneParameters.getPhoneParameter(context),
            camera,
            data.location?.let { convert(it) },
            loadedModeName,
            additionalAppConfig,
            json
        )
    }
}
