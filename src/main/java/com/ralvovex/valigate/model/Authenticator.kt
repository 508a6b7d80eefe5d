/*
 * Verifies a scanned QR code's payload, either by sending it with image metadata to a remote API
 * or by reading an offline result already inside the payload. The configured connectivity mode
 * picks the path. Hybrid mode tries the remote call with its own timeout and falls back to the
 * local result on any exception. On the remote path, the converter turns metadata and payload into
 * a request, the API client sends it, and the raw response and report key are wrapped into a
 * success. getNewReportKey reuses that path with a synthetic report payload.
 */
package com.ralvovex.valigate.model

import android.content.Context
import android.hardware.camera2.CameraManager
import android.util.Size
import androidx.core.content.ContextCompat
import com.ralvovex.valigate.model.api.ApiError
import com.ralvovex.valigate.model.api.ApiErrors
import com.ralvovex.valigate.model.api.AuthRequest
import com.ralvovex.valigate.model.api.AuthenticationApiClient
import com.ralvovex.valigate.model.api.AuthenticatorApiConverter
import com.ralvovex.valigate.model.api.json
import com.ralvovex.valigate.model.camera.CameraController
import com.ralvovex.valigate.model.camera.CameraRepository
import com.ralvovex.valigate.model.camera.getCameraValues
import com.ralvovex.valigate.model.configuration.ConfigurationWrapper
import com.ralvovex.valigate.model.image.ImageMetaData
import com.ralvovex.valigate.model.location.Location
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import timber.log.Timber
import kotlin.time.Duration

class Authenticator (
    val context: Context,
    private val configuration: ConfigurationWrapper
) {
    /**
     * Created on first use without locking (LazyThreadSafetyMode.NONE), as is apiClient below, so
     * first access should come from one thread.
     */
    private val converter: AuthenticatorApiConverter by lazy(LazyThreadSafetyMode.NONE) {
        AuthenticatorApiConverter(context, configuration)
    }

    private val apiClient by lazy(LazyThreadSafetyMode.NONE) {
        AuthenticationApiClient(configuration.verifyApi)
    }

    /**
     * Reads the offline status as a double and truncates it with toInt, so 2.9 becomes 2. A
     * missing or non-numeric field yields a CLIENT error instead. The serializer is nullable, so a
     * null from build is encoded rather than rejected. No report key exists offline.
     */
    private fun localVerify(payload: JsonObject, qrCode: String): AuthenticationResult {
        val authenticationResult =
            payload["result_status_simplified_offline"]?.jsonPrimitive?.doubleOrNull
                ?: return AuthenticationResult.Error(ApiError(ApiError.Reason.CLIENT, "No offline result found"), NullPointerException("No offline result found"))
        return AuthenticationResult.Success(
            json.encodeToString(
                OfflineAuthenticationResultBuilder.OfflineAuthenticationResult.serializer().nullable,
                OfflineAuthenticationResultBuilder.build(context, authenticationResult.toInt())
            ),
            null,
            qrCode
        )
    }

    /**
     * Request logging hook; currently does nothing.
     */
    private suspend fun logRequest (request: AuthRequest) {}

    /**
     * Response logging hook; currently does nothing.
     */
    private suspend fun logResponse (rawResponse: String) {}


    /**
     * Exceptions from convert or verify are not caught here; they reach the caller. The raw
     * response is logged only when it is non-null and log is true.
     */
    private suspend fun remoteVerify(
        data: ImageMetaData,
        payload: JsonObject,
        timeout: Duration = AuthenticationApiClient.defaultTimeout,
        log: Boolean = true
    ): AuthenticationApiClient.AuthenticationResult {
        val request = converter.convert(data, payload)
        if (log) logRequest(request)

        return apiClient.verify(
            request,
            timeout
        ).also {
            if (it.rawResponse != null && log) logResponse(it.rawResponse)
        }
    }

    /**
     * Wraps every returned API result as a success tagged with the scanned code; no status in the
     * response is checked here.
     */
    private suspend fun verifyRemote(data: ImageMetaData, payload: JsonObject, qrCode: String, timeout: Duration = AuthenticationApiClient.defaultTimeout) =
        remoteVerify(data, payload, timeout = timeout).let {
            AuthenticationResult.Success(it.rawResponse, it.reportKey, qrCode)
        }

    suspend fun getNewReportKey(location: Location?): String {
        // Synthetic scan whose data is "REPORT", with an empty position and decoder, sent only to
        // obtain a report key.
        val reportPayload = JsonObject(mapOf("qr_results" to JsonObject(mapOf("position" to JsonObject(emptyMap()), "data" to JsonPrimitive("REPORT"), "decoder" to JsonPrimitive("")))))
        val cameraId = CameraRepository.defaultCameraId()
        // Metadata built from fixed values plus the default camera's characteristics; the !!
        // throws if the CameraManager service is unavailable.
        val metaData = ImageMetaData (
            Size(1280, 720),
            1f,
            location,
            false,
            null,
            null,
            null,
            CameraController.CameraIdsConfig(),
            ContextCompat.getSystemService(context, CameraManager::class.java)!!.getCameraCharacteristics(cameraId).getCameraValues(),
            CameraController.CameraSetupResult.DEFAULT_CAMERA_CHOSEN
        )
        // Logging is off for this call, and any exception propagates to the caller.
        return remoteVerify(metaData, reportPayload, log = false).reportKey
    }

    suspend fun verify(data: ImageMetaData, qrCode: String, payload: JsonObject) : AuthenticationResult {
        return when (configuration.connectivityMode) {
            // Online failures become an Error carrying the mapped API error and the original
            // exception.
            ConfigurationWrapper.ConnectivityMode.ONLINE -> try {
                verifyRemote(data, payload, qrCode)
            } catch (ex: Exception) {
                Timber.e(ex, "error verifying online scan")
                AuthenticationResult.Error(ApiErrors.fromException(ex), ex)
            }
            // Any exception, including a timeout under hybridVerifyTimeout, is logged and then
            // replaced by the offline result from the payload.
            ConfigurationWrapper.ConnectivityMode.HYBRID -> try {
                verifyRemote(data, payload, qrCode, configuration.hybridVerifyTimeout)
            } catch (ex: Exception) {
                Timber.e(ex, "error verifying hybrid scan")
                localVerify(payload, qrCode)
            }
            ConfigurationWrapper.ConnectivityMode.OFFLINE -> {
                localVerify(payload, qrCode)
            }
        }
    }
}
