/*
 * Runs an offline verification without any server. The built-in configuration's raw JSON is edited
 * into offline mode, and the reader of that configuration reads a synthetic QR frame. The
 * Authenticator then turns the reader's result map into a success whose raw response carries the
 * offline genuine verdict.
 */
package com.ralvovex.valigate.model

import android.app.Application
import android.util.Size
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.model.configuration.ConfigurationDefaults
import com.ralvovex.valigate.model.configuration.ConfigurationWrapper
import com.ralvovex.valigate.model.image.GrayscaleImage
import com.ralvovex.valigate.model.valigate.ResultAction
import com.ralvovex.valigate.frameMetaData
import com.ralvovex.valigate.qrFrame
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthenticatorTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun offlineTheReadersVerdictGivesTheOfflineResult() {
        Valigate.initialize(context, Valigate.Settings(valigateAppId = "test", isSdk = true))
        val builtIn = ConfigurationDefaults.defaultConfiguration()
        // The mode key is put first inside the program_behavior_related object by a text replace,
        // so it works only while the default text contains that exact opening; the assertion after
        // it shows the wrapper reads the mode from the edited text.
        val offline = builtIn.copy(
            unprocessedConfiguration = builtIn.unprocessedConfiguration
                .replace("\"program_behavior_related\":{", "\"program_behavior_related\":{\"connectivity_mode\":\"offline\",")
        )
        assertEquals(ConfigurationWrapper.ConnectivityMode.OFFLINE, offline.connectivityMode)
        val code = "https://verify.example/3PQ9/XG8KCXN875FZL"
        // The frame is 640×480 and holds the code. The cast to Finished fails the test if the
        // reader gives any other action.
        val read = offline.reader.process(GrayscaleImage(qrFrame(code), Size(640, 480)), frameMetaData, 100f)
            .resultAction as ResultAction.Finished

        val result = runBlocking { Authenticator(context, offline).verify(frameMetaData, code, read.resultJsonMap) }

        result as AuthenticationResult.Success
        assertEquals(code, result.barcodePayload)
        // The raw response doubles as the assertion message, so a failure prints it.
        assertTrue(result.rawResponse!!, result.rawResponse!!.contains("\"status\":200,\"description_translated\":\"Genuine\""))
        assertTrue(result.rawResponse!!.contains("\"isOfflineResult\":true"))
    }
}
