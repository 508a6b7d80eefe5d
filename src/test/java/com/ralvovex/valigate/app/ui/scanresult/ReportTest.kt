package com.ralvovex.valigate.app.ui.scanresult

import android.Manifest
import com.ralvovex.valigate.app.content
import com.ralvovex.valigate.app.grantAll
import com.ralvovex.valigate.app.scan
import com.ralvovex.valigate.ui.scan.ScanFragment
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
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
import stubs.Launcher
import stubs.Phone

/**
 * A user reports a problem: from the result page of a label that asks for it, or from the scan
 * menu; on a screen tall enough to show the whole form.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ReportTest {
    companion object {
        private val server = BackendServer()

        @JvmStatic
        @BeforeClass
        fun startServer() = Launcher.pointAppAt(server)

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()

        /**
         * The code scanned in every test except the menu one; its result page carries the report
         * form under "Counterfeit suspected".
         */
        private const val COUNTERFEIT = "HTTPS://PORTAL.EXAMPLE/3PQ9-A-XG8KCXN875FZL"
    }

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUpPhone() {
        Phone.setUp(context)
        grantAll(context)
    }

    @After
    fun closeApp() {
        // failing lists endpoints the server answers with errors; clearing it undoes what
        // aFailingServerGivesTheErrorDialog adds.
        server.failing.clear()
        Phone.close()
    }

    @Test
    fun aReportFromTheResultPageIsStoredUnderTheScansKeyWithItsPhoto() {
        // The key set and report count are read before scanning. The checks below compare against
        // them, so the report must be the single new one and its key one handed out during this
        // test.
        val keys = server.reportKeys
        val reports = server.reports.size
        val activity = scan(COUNTERFEIT)
        assertTrue(Phone.waitForText("Counterfeit suspected"))

        Phone.type("Point of sale", "Market stall, Main Street")
        Phone.type("Contact (email or phone)", "buyer@example.org")
        Phone.type("Describe the problem", "The seal was broken.")
        Phone.tap("Add photo")
        // The disappearance of "Add photo" shows the photo screen has taken over before its
        // control is tapped.
        assertTrue(Phone.waitFor { "Add photo" !in Phone.texts() })
        Phone.tapUnlabelled()
        assertTrue(Phone.waitForText("Photo attached"))
        Phone.tap("Send")

        assertTrue(Phone.waitForText("Report sent"))
        val report = server.reports.drop(reports).single()
        assertTrue(report.reportKey in server.reportKeys - keys)
        // Equality with a Report built from the typed texts shows each field reached the server
        // under the key from the check.
        assertEquals(
            BackendServer.Report(report.reportKey, "The seal was broken.", "Market stall, Main Street", "buyer@example.org", 1),
            report,
        )
        // Closing the confirmation must bring back the scanner.
        Phone.tap("Close")
        assertTrue(Phone.waitFor { activity.content() is ScanFragment })
    }

    @Test
    fun aRefusedCameraIsAskedForOnceAndThePhotoScreenWaits() {
        val activity = scan(COUNTERFEIT)
        assertTrue(Phone.waitForText("Counterfeit suspected"))
        // The camera is denied only after the result page is up, so only the photo step meets the
        // refusal.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA)
        Phone.tap("Add photo")
        // The app must ask for the camera; lastRequestedPermission records the most recent request
        // made through the activity.
        assertTrue(Phone.waitFor { shadowOf(activity.get()).lastRequestedPermission != null })
        val asked = shadowOf(activity.get()).lastRequestedPermission

        // The user refuses in the system's dialog, which covered the app.
        activity.pause().resume()
        // After resuming, a second of running gives the app the chance to make a new request.
        Phone.pass(1_000)

        // The same request object means no new request followed the resume, so the app does not
        // ask again each time it comes back.
        assertSame(asked, shadowOf(activity.get()).lastRequestedPermission)
    }

    @Test
    fun aFormOfBlanksLeavesSendDisabled() {
        val reports = server.reports.size
        scan(COUNTERFEIT)
        // A description of only spaces counts as blank. Two seconds after tapping Send, neither
        // the sending text nor a new server report may appear.
        Phone.type("Describe the problem", "   ")

        Phone.tap("Send")
        Phone.pass(2_000)

        assertFalse("Sending the report…" in Phone.texts())
        assertEquals(reports, server.reports.size)
    }

    @Test
    fun aFailingServerGivesTheErrorDialog() {
        // The REPORT endpoint answers with an error until closeApp clears it.
        server.failing += BackendServer.Endpoint.REPORT
        scan(COUNTERFEIT)
        Phone.type("Describe the problem", "The seal was broken.")

        Phone.tap("Send")

        assertTrue(Phone.waitForText("Report not sent"))
    }

    @Test
    fun fromTheScanMenuAReportKeyIsFetchedFirst() {
        val keys = server.reportKeys
        val reports = server.reports.size
        // No code is read, so the report starts from the menu with no key from a check. The new
        // key found below is the one fetched before sending.
        scan(null)
        Phone.tap("More options")
        Phone.tap("Report a problem")
        Phone.type("Describe the problem", "The label peels off.")

        Phone.tap("Send")

        assertTrue(Phone.waitForText("Report sent"))
        assertTrue(server.reports.drop(reports).single().reportKey in server.reportKeys - keys)
    }
}
