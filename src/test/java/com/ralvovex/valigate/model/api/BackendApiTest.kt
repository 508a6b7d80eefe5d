package com.ralvovex.valigate.model.api

import android.app.Application
import android.os.Build
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.frameMetaData
import com.ralvovex.valigate.model.AuthenticationResult
import com.ralvovex.valigate.model.Authenticator
import com.ralvovex.valigate.model.camera.CameraParametersController
import com.ralvovex.valigate.model.configuration.ConfigurationWrapper
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.BackendServer

/**
 * The app's own API clients against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendApiTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = BackendServer()

    @Before
    fun start() {
        // server.start() gives the base address the config path is appended to.
        System.setProperty("valigate.configUrl", server.start() + "/valigate/v1/api/config")
        Valigate.initialize(context, Valigate.Settings(valigateAppId = "test", appVersion = "4.5.8"))
    }

    @After
    fun stop() = server.stop()

    /**
     * With lastUpdate null the full configuration is asked for. With a time, the server may answer
     * that nothing changed. The load has a 10 s timeout.
     */
    private fun loadConfiguration(lastUpdate: String? = null) = runBlocking {
        val request = ConfigurationApiClient.Request("configuration", "test", null, CameraParametersController.DeviceCameras(emptyList()), lastUpdate)
        ConfigurationApiClient.load(context, request, 10.seconds)
    }

    private fun servedConfiguration(): ConfigurationWrapper {
        // The cast fails the test unless the server answered with a configuration.
        val served = loadConfiguration() as ConfigurationApiClient.ConfigurationResponse.Success
        return ConfigurationWrapper("configuration", "test", "3.8.8", "4.5.8", served.rawConfiguration)
    }

    private fun verify(code: String) = runBlocking {
        // What the reader gives for a code it read.
        val payload = JsonObject(mapOf("barcode_payload" to JsonPrimitive(code)))
        Authenticator(context, servedConfiguration()).verify(frameMetaData, code, payload)
    }

    @Test
    fun theConfigurationIsServedUpdatedRefusedOrUnchanged() {
        val configuration = servedConfiguration()
        // The verify endpoint comes from the served configuration and points back at this server.
        assertEquals(server.baseUrl + "/api/valigate/v1/verify", configuration.verifyApi)

        // Given a last-update time, the server answers that the configuration has not changed.
        assertEquals(ConfigurationApiClient.ConfigurationResponse.ConfigurationHasNotChanged, loadConfiguration("2025-02-27T09:00:00Z"))

        // Initializing again with app version 3.9.0, below 4.5.8, makes the server answer that an
        // update is required.
        Valigate.initialize(context, Valigate.Settings(valigateAppId = "test", appVersion = "3.9.0"))
        assertEquals(ConfigurationApiClient.ConfigurationResponse.AppUpdateRequired, loadConfiguration())
    }

    @Test
    fun theRequestNamesThePhonesBoardAndDisplay() {
        val phone = PhoneParameters.getPhoneParameter(context)
        assertEquals(Build.BOARD, phone.board)
        assertEquals(Build.DISPLAY, phone.display)
    }

    @Test
    fun aRegisteredCodeIsVerifiedAndAnUnknownOneGetsTheLoggedKey() {
        // A registered code succeeds with the server's raw answer and a key the server logged. An
        // unknown code still succeeds, with no raw response but with a logged key.
        val registered = verify("https://verify.example/3PQ9/XG8KCXN875FZL") as AuthenticationResult.Success
        assertTrue(registered.rawResponse!!.contains("\"description_translated\":\"Genuine product\""))
        assertTrue(registered.reportKey in server.reportKeys)

        val unknown = verify("https://verify.example/3PQ9/ZZZZZZZZZZZZZ") as AuthenticationResult.Success
        assertNull(unknown.rawResponse)
        assertTrue(unknown.reportKey in server.reportKeys)
    }

    @Test
    fun aReportIsTakenForAKeyGivenOutOnly() {
        val key = (verify("https://verify.example/3PQ9/XG8KCXN875FZL") as AuthenticationResult.Success).reportKey!!
        // The client posts to the report endpoint of the served configuration.
        val client = ReportApiClient(servedConfiguration().reportApi)

        runBlocking { client.report(key, "{\"comment\":\"torn label\"}") }
        // single() also checks that this fresh server received exactly one report.
        assertEquals("torn label", server.reports.single().comment)

        // A key the server never handed out is refused with ServerException.
        assertThrows(ReportApiClient.ServerException::class.java) {
            runBlocking { client.report("unknown", "{}") }
        }
    }
}
