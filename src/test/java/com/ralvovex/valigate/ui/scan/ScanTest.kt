package com.ralvovex.valigate.ui.scan

import android.app.Activity
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import com.ralvovex.valigate.app.content
import com.ralvovex.valigate.app.grantAll
import com.ralvovex.valigate.app.scan
import com.ralvovex.valigate.app.ui.scanresult.ScanResultFragment
import com.ralvovex.valigate.model.camera.CameraController
import com.ralvovex.valigate.model.camera.Resolution
import com.ralvovex.valigate.qrFrame
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer
import stubs.CameraStandIn
import stubs.Launcher
import stubs.Phone

/**
 * A user points the camera at a label: the reader reads it, the server verifies it, and the result
 * goes to the result page.
 */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    companion object {
        /**
         * A var because the offline test stops this server and puts a new one on the same port in
         * its place.
         */
        private var server = BackendServer()

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Hybrid mode is set before the app is pointed at the server.
            server.connectivityMode = "hybrid"
            Launcher.pointAppAt(server)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUpPhone() {
        Phone.setUp(context)
        grantAll(context)
    }

    @After
    fun closeApp() {
        Phone.close()
        // A frame pending when a popup closes the camera is dropped, not a crash.
        assertTrue(server.envelopes.none { "ImageReader closed." in it.body })
    }

    /** The camera turns to a blank card. */
    private fun showNoCode() {
        CameraStandIn.frame = { width, height -> qrFrame(null, width, height) }
    }

    @Test
    fun aRegisteredCodeIsVerifiedAndHandedToTheResultPage() {
        val activity = scan("https://verify.example/3PQ9/XG8KCXN875FZL")

        assertTrue(Phone.waitFor { activity.content() is ScanResultFragment })
        assertTrue(Phone.waitForText("Genuine product"))
    }

    @Test
    fun anUnregisteredCodeOfTheProductIsLoggedAndKeepsTheCheckOpenUntilCancelled() {
        val keys = server.reportKeys
        val activity = scan("https://auth.example/3PQ9/XG8KCXN875FZL")

        // More report keys than before show that the server logged the unregistered code.
        assertTrue(Phone.waitFor { server.reportKeys.size > keys.size })
        // The server's 404 answer carries no result for the result page: the check stays open.
        Phone.pass(3_000)
        assertTrue("Checking the label…" in Phone.texts())
        assertTrue(activity.content() is ScanFragment)
        // An empty frame is shown before cancelling, so the scanner does not read the same code
        // again.
        showNoCode()
        Phone.tap("Cancel")
        assertTrue(Phone.waitForText("Point the camera at the code on the label"))
    }

    @Test
    fun aForeignCodeIsNotARegisteredLabelAndDismissResumesScanning() {
        val activity = scan("https://www.example.com/menu?table=7")

        assertTrue(Phone.waitForText("Not a registered label"))
        assertTrue(Phone.texts().containsAll(listOf("Report", "Dismiss")))
        showNoCode()
        Phone.tap("Dismiss")
        assertTrue(Phone.waitForText("Point the camera at the code on the label"))
        // After the dismiss, showing a registered code must lead to the result page, which proves
        // that scanning resumed.
        CameraStandIn.frame = { width, height -> qrFrame("https://verify.example/3PQ9/XG8KCXN875FZL", width, height) }
        assertTrue(Phone.waitFor { activity.content() is ScanResultFragment })
    }

    @Test
    fun withoutACodeTheGuidanceAsksForItUntilTheScanTimesOut() {
        scan(null)

        assertTrue(Phone.waitForText("Point the camera at the code on the label"))
        // The frames carry the time of the clock on the wall: the 15 s timeout takes 15 s.
        assertTrue(Phone.waitForText("No label found", 40_000))
        assertTrue(Phone.texts().containsAll(listOf("Help", "Report", "Dismiss")))
    }

    @Test
    fun withoutTheServerAHybridScanGetsTheOfflineResult() {
        val activity = scan(null)
        assertTrue(Phone.waitForText("Point the camera at the code on the label"))
        // The port is kept so that the replacement server listens where the app already points.
        val port = server.baseUrl.substringAfterLast(':').toInt()
        server.stop()
        try {
            CameraStandIn.frame = { width, height -> qrFrame("https://verify.example/3PQ9/XG8KCXN875FZL", width, height) }

            // With no server reachable, the hybrid check must still reach the result page with the
            // offline verdict.
            assertTrue(Phone.waitFor { activity.content() is ScanResultFragment })
            assertTrue(Phone.waitForText("Genuine"))
        } finally {
            // The replacement server is started in finally, so later tests of the class still find
            // a hybrid server even when this one fails.
            server = BackendServer(port).apply {
                connectivityMode = "hybrid"
                start()
            }
        }
    }

    @Test
    fun aCameraThatFailedToOpenOpensOnTheNextTry() {
        // A bare Activity hosts only the preview, so the controller is tested without the app's
        // screens.
        val preview = TextureView(context)
        Phone.start(Activity::class.java) { it.setContentView(preview) }
        val camera = CameraController(context).apply {
            // Camera callbacks go to the main looper, which the test's waits keep running.
            backgroundHandler = Handler(Looper.getMainLooper())
            setResolution(Resolution.MaxHd)
            setTextureView(preview)
        }
        // The camera is gone when the preview's surface comes: opening it fails.
        shadowOf(context.getSystemService(CameraManager::class.java)).removeCamera("0")
        // The first open fails. Waiting for the preview surface lets that failed attempt run to
        // its end.
        camera.open()
        assertTrue(Phone.waitFor { preview.isAvailable })

        CameraStandIn.install(context)
        camera.open()
        assertTrue(Phone.waitFor { CameraStandIn.framesDelivered > 0 })
        camera.close()
    }
}
