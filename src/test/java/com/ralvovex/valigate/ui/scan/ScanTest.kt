package com.ralvovex.valigate.ui.scan

import android.Manifest
import androidx.fragment.app.Fragment
import com.ralvovex.valigate.app.StoreActivity
import com.ralvovex.valigate.app.ui.scanresult.ScanResultFragment
import com.ralvovex.valigate.qrFrame
import com.ralvovex.valigate.ui.ValigateFragment
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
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
        private var server = BackendServer()

        @JvmStatic
        @BeforeClass
        fun startServer() {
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
        Phone.grant(context, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun closeApp() = Phone.close()

    private fun ActivityController<StoreActivity>.content(): Fragment? =
        (get().supportFragmentManager.fragments.single() as ValigateFragment).childFragmentManager.findFragmentByTag("fragment.content")

    /** Starts the app with the camera on [code] (no code for null), past the first-run tutorial. */
    private fun scan(code: String?): ActivityController<StoreActivity> {
        CameraStandIn.frame = { width, height -> qrFrame(code, width, height) }
        val activity = Phone.start(StoreActivity::class.java)
        assertTrue(Phone.waitFor { activity.content() is ScanFragment })
        if (Phone.waitFor(2_000) { "Finish" in Phone.texts() }) Phone.tap("Finish")
        return activity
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

        assertTrue(Phone.waitFor { server.reportKeys.size > keys.size })
        // The server's 404 answer carries no result for the result page: the check stays open.
        Phone.pass(3_000)
        assertTrue("Checking the label…" in Phone.texts())
        assertTrue(activity.content() is ScanFragment)
        CameraStandIn.frame = { width, height -> qrFrame(null, width, height) }
        Phone.tap("Cancel")
        assertTrue(Phone.waitForText("Point the camera at the code on the label"))
    }

    @Test
    fun aForeignCodeIsNotARegisteredLabel() {
        scan("https://example.org/hello")

        assertTrue(Phone.waitForText("Not a registered label"))
        assertTrue(Phone.texts().containsAll(listOf("Report", "Dismiss")))
    }

    @Test
    fun withoutACodeTheGuidanceAsksForItUntilTheScanTimesOut() {
        scan(null)

        assertTrue(Phone.waitForText("Point the camera at the code on the label"))
        assertTrue(Phone.waitForText("No label found", 30_000))
        assertTrue(Phone.texts().containsAll(listOf("Help", "Report", "Dismiss")))
    }

    @Test
    fun withoutTheServerAHybridScanGetsTheOfflineResult() {
        val activity = scan(null)
        assertTrue(Phone.waitForText("Point the camera at the code on the label"))
        val port = server.baseUrl.substringAfterLast(':').toInt()
        server.stop()
        try {
            CameraStandIn.frame = { width, height -> qrFrame("https://verify.example/3PQ9/XG8KCXN875FZL", width, height) }

            assertTrue(Phone.waitFor { activity.content() is ScanResultFragment })
            assertTrue(Phone.waitForText("Genuine"))
        } finally {
            server = BackendServer(port).apply {
                connectivityMode = "hybrid"
                start()
            }
        }
    }
}
