/*
 * Fetches a remote configuration. load turns the caller's Request into a ConfigurationRequest,
 * posts it under a time limit and folds every network outcome into one ConfigurationResponse
 * value. Status codes 900–902 and a successful body each map to their own result. Non-success
 * statuses, timeouts and other exceptions in that stage become Error instead of propagating.
 * Camera data is flattened per logical camera, with YUV sizes ordered smallest area first, and
 * BenchTimer is reset before each stage so each logBenchConfigLoad call times only that stage.
 */
package com.ralvovex.valigate.model.api

import android.content.Context
import android.util.Size

import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.model.camera.CameraParametersController
import com.ralvovex.valigate.model.debug.BenchTimer
import com.ralvovex.valigate.model.debug.logBenchConfigLoad
import com.ralvovex.valigate.model.location.Location

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlin.time.Duration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import timber.log.Timber

object ConfigurationApiClient {

    /**
     * Result of a load, so callers branch on the subtype instead of catching exceptions.
     */
    sealed class ConfigurationResponse {
        data class Success(val configurationId: String, val rawConfiguration: String) : ConfigurationResponse()
        data object AppUpdateRequired : ConfigurationResponse()
        data object ConfigurationHasNotChanged : ConfigurationResponse()
        data object UnsupportedDevice: ConfigurationResponse()
        data class Error(val error: ApiError) : ConfigurationResponse()
    }

    /**
     * Caller-facing input; a missing location or lastUpdate becomes a null field in the posted
     * request.
     */
    data class Request(
        val configurationId: String,
        val appId: String,
        val location: Location?,
        val deviceCameras: CameraParametersController.DeviceCameras,
        val lastUpdate: String? = null
    )

    /**
     * Only the network stage runs under the timeout and the catch; request conversion and logging
     * run before it and are not time-limited.
     */
    internal suspend fun load(context: Context, request: Request, timeout: Duration): ConfigurationResponse {

        val timer = BenchTimer()
        val apiRequest = toApiRequest(request, context)
        logBenchConfigLoad("converting request to api request", timer)

        timer.reset()
        logRequest(context, apiRequest)
        logBenchConfigLoad("DEBUG: logging configuration", timer)

        val response: ConfigurationResponse = try {
            // When the timeout elapses, withTimeout throws a TimeoutCancellationException, which
            // the catch turns into Error just like the ApiException thrown for a non-success
            // status.
            withTimeout(timeout) {
                timer.reset()
                Timber.d("loading config from api")
                getConfiguration(apiRequest).also {
                    logBenchConfigLoad("loading configuration from server", timer)
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "error loading configuration")
            ConfigurationResponse.Error(ApiErrors.fromException(e))
        }

        /**
         * Logs only the subtype name, such as "Success", never the configuration body.
         */
        Timber.d("loaded configuration: ${response::class.simpleName}")

        timer.reset()
        logResponse(response, context)

        logBenchConfigLoad("DEBUG: logging server response", timer)
        return response
    }


    private suspend fun getConfiguration(request: ConfigurationRequest): ConfigurationResponse {

        val timer = BenchTimer()

        val client = HttpClients.client
        // Setting the system property "valigate.configUrl" overrides the built-in endpoint.
        val response = client.post(System.getProperty("valigate.configUrl", "https://config.ralvovex360.io/valigate/v1/api/config")) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        logBenchConfigLoad("requesting the configuration", timer)
        timer.reset()

        // 900-902 are service specific status codes
        return when {
            // These checks must come before isSuccess: 900–902 lie outside 2xx, so moving them
            // below it would make them throw ApiException instead of returning their own results.
            response.status.value == 900 -> ConfigurationResponse.AppUpdateRequired
            response.status.value == 901 -> ConfigurationResponse.ConfigurationHasNotChanged
            response.status.value == 902 -> ConfigurationResponse.UnsupportedDevice
            !response.status.isSuccess() -> {
                throw ApiException(
                    "loading configuration",
                    response.status,
                )
            }
            else -> {
                // The body is read on the IO dispatcher, and the configuration id is echoed from
                // the request rather than taken from the response.
                withContext(Dispatchers.IO) {
                    val configurationId = request.configurationId
                    val rawConfiguration = response.bodyAsText()
                    val result = ConfigurationResponse.Success(configurationId, rawConfiguration)

                    logBenchConfigLoad("reading the configuration request:", timer)
                    return@withContext result
                }
            }
        }
    }

    // Intentionally does nothing.
    private suspend fun logRequest(context: Context, apiRequest: ConfigurationRequest) {
    }

    // Intentionally does nothing.
    private suspend fun logResponse(response: ConfigurationResponse, context: Context) {
    }

    private fun sortByArea(list: List<Size>): List<Size> {
        // Orders by pixel count, so 640x480 (307200) comes before 1920x1080 (2073600).
        return list.sortedBy { it.width * it.height }
    }

    private fun toCameraValues(parameters: CameraParametersController.CameraParameters) : CameraApiValues {
        // Sizes are sent as Size.toString strings such as "640x480", in ascending area order.
        return CameraApiValues(
            parameters.id,
            sortByArea(parameters.yuvSizes).map { it.toString() },
            parameters.maxZoom,
            parameters.hardwareLevel,
            parameters.lensInfoFocusDistanceCalibration,
            parameters.lensInfoMinimumFocusDistance,
            parameters.lensInfoHyperfocalDistance,
            parameters.lensInfoAvailableFocalLengths
        )
    }
    
    private fun toApiRequest(request: Request, context: Context): ConfigurationRequest {
        val deviceCameras = request.deviceCameras
        val lastUpdate = request.lastUpdate
        // Arguments are positional and must match the ConfigurationRequest constructor; app
        // version, library version and app type come from global Valigate state, not from the
        // request.
        return ConfigurationRequest(
            lastUpdate,
            Valigate.settings.appVersion,
            Valigate.version(),
            Valigate.settings.appType,
            request.appId,
            request.configurationId,
            PhoneParameters.getPhoneParameter(context),
            request.location?.let { toGeoLocation(it) },
            deviceCameras.logicalCameras.map { LogicalCamera(
                toCameraValues(it.parameters),
                it.physicalCameraParameters.map(ConfigurationApiClient::toCameraValues)
            ) }
        )
    }

    private fun toGeoLocation(location: Location): GeoLocation {
        // Positional arguments: longitude is passed before latitude.
        return GeoLocation(
            location.longitude,
            location.latitude,
            location.accuracy
        )
    }
}
