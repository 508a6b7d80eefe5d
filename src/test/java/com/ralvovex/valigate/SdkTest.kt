/*
 * Runs the SDK end to end under Robolectric against a stub backend server. The server starts once
 * for the class, and the launcher points the app at it. Each test sets up the phone, starts
 * ExampleHost, calls the SDK and waits for an exit code and its arguments to reach the host's
 * results list. The tests cover a verified scan with a follow-up report, a report whose screen is
 * recreated, a foreign code, closing the scanner, a too-old app, a refused camera permission and
 * loading the configuration.
 */
package com.ralvovex.valigate

import android.Manifest
import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.BackendServer
import stubs.CameraStandIn
import stubs.ExampleHost
import stubs.Launcher
import stubs.Phone

/**
 * The library in SDK mode, as an app that uses it runs it: every outcome reaches the host's
 * delegate.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkTest {
    companion object {
        /**
         * One server serves every test in the class, and its reports and report keys build up
         * across tests, so tests take counts or key sets before they act and compare against them
         * afterwards.
         */
        private val server = BackendServer()

        @JvmStatic
        @BeforeClass
        fun startServer() = Launcher.pointAppAt(server)

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUpPhone() = Phone.setUp(context)

    @After
    fun closeApp() {
        // Puts back the minimum version that some tests raise to "5.0.0", so the next test's start
        // is not refused as too old.
        server.minimumAppVersion = "4.0.0"
        Phone.close()
    }

    /** Starts the host with what the scan needs granted and the camera on [code], and has it scan. */
    private fun scan(code: String?): ExampleHost {
        Phone.grant(context, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        CameraStandIn.frame = { width, height -> qrFrame(code, width, height) }
        val host = Phone.start(ExampleHost::class.java).get()
        Valigate.scan()
        return host
    }

    /**
     * Waits until the host holds at least one result and removes the oldest, so successive calls
     * in one test read outcomes in the order they arrived; the assertion fails when nothing
     * arrives within the wait.
     */
    private fun ExampleHost.outcome(): Pair<ValigateExitCode, Map<String, Any?>?> {
        assertTrue(Phone.waitFor { results.isNotEmpty() })
        return results.removeAt(0)
    }

    @Test
    fun aVerifiedScanGivesItsResultAndAReferenceThatAReportTakes() {
        // Snapshot of the keys before the scan; subtracting it later leaves only keys this test
        // created, so the report must carry the new scan's reference.
        val keys = server.reportKeys
        val host = scan("https://verify.example/3PQ9/XG8KCXN875FZL")

        val (code, arguments) = host.outcome()
        assertEquals(ValigateExitCode.RESULT_SINGLE_SCAN, code)
        assertEquals("https://verify.example/3PQ9/XG8KCXN875FZL", arguments!!["BARCODE_PAYLOAD"])
        assertTrue((arguments["SCAN_RESULT"] as String).contains("EXM-3PQ9-0001"))

        val report = File(context.filesDir, "report.json").apply { writeText("""{"comment": "Seen on a market stall"}""") }
        Valigate.report(arguments["SCAN_REFERENCE"] as String, report)
        assertEquals(ValigateExitCode.RESULT_REPORT to mapOf("status" to "Success", "message" to "Successfully Reported"), host.outcome())
        val stored = server.reports.last()
        assertEquals("Seen on a market stall", stored.comment)
        assertTrue(stored.reportKey in server.reportKeys - keys)

        // A null reference with a file that does not exist must still reach the delegate, as
        // status "Error" with a message naming the file, rather than throw.
        Valigate.report(null, File(context.filesDir, "missing.json"))
        val (_, failure) = host.outcome()
        assertEquals("Error", failure!!["status"])
        assertTrue((failure["message"] as String).contains("missing.json not found"))
    }

    @Test
    fun aReportIsSentOnceWhenItsScreenIsRecreatedWhileItIsSent() {
        val reports = server.reports.size
        val host = Phone.start(ExampleHost::class.java)
        val report = File(context.filesDir, "report.json").apply { writeText("""{"comment": "Seen on a market stall"}""") }
        Valigate.report(null, report)
        // The server already has the report at this point; the screen is recreated after that, and
        // the recreated screen must not send the report a second time.
        assertTrue(Phone.waitFor { server.reports.size > reports })

        // The host takes the report's screen away and brings it back while its progress shows.
        val manager = host.get().supportFragmentManager
        // single() fails unless the host holds exactly one fragment, the report's screen.
        val screen = manager.fragments.single()
        // commitNow runs each transaction at once, so the screen's view is torn down and rebuilt
        // before the outcome is read.
        manager.beginTransaction().detach(screen).commitNow()
        manager.beginTransaction().attach(screen).commitNow()

        assertEquals(ValigateExitCode.RESULT_REPORT, host.get().outcome().first)
        // Three seconds after the outcome give a second send time to arrive; the count must still
        // be exactly one more than before.
        Phone.pass(3_000)
        assertEquals(reports + 1, server.reports.size)
    }

    @Test
    fun aForeignCodeIsNotAValigateQr() {
        val host = scan("https://example.org/hello")

        assertEquals(ValigateExitCode.NON_VALIGATE_QR to mapOf("BARCODE_PAYLOAD" to "https://example.org/hello"), host.outcome())
    }

    @Test
    fun closingTheScannerIsAnAbort() {
        val host = scan(null)

        Phone.tap("Close")

        assertEquals(ValigateExitCode.USER_ABORTED, host.outcome().first)
    }

    @Test
    fun anOutdatedAppIsTooOld() {
        server.minimumAppVersion = "5.0.0"
        val host = scan(null)

        assertEquals(ValigateExitCode.CLIENT_TOO_OLD, host.outcome().first)
    }

    @Test
    fun aRefusedCameraPermissionEndsTheScan() {
        Phone.grant(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val host = Phone.start(ExampleHost::class.java)
        Valigate.scan()
        // Only the camera is requested, because fine location was granted before the start.
        assertTrue(Phone.waitFor { shadowOf(host.get()).lastRequestedPermission != null })
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(host.get()).lastRequestedPermission.requestedPermissions.toList())

        // The user refuses in the system's dialog, which covered the host.
        host.pause().resume()

        // The camera is still not granted when the host resumes, so the scan ends with this code.
        assertEquals(ValigateExitCode.MISSING_PERMISSION_CAMERA, host.get().outcome().first)
    }

    @Test
    fun loadConfigTellsWhetherTheConfigurationCameAndTheSdkGivesItsValues() {
        Phone.start(ExampleHost::class.java)

        // loadConfig suspends, hence runBlocking; null means the configuration came without error,
        // and the same call gives ClientTooOld once the server's minimum version is above the
        // app's.
        assertNull(runBlocking { Valigate.loadConfig(context) })
        server.minimumAppVersion = "5.0.0"
        assertEquals(Valigate.InitialConfigLoadingError.ClientTooOld, runBlocking { Valigate.loadConfig(context) })
        assertEquals("3.8.8", Valigate.version())
        assertEquals("https://ralvovex360.io/privacy-policy", Valigate.privacyPolicyUrl(context))
    }
}
