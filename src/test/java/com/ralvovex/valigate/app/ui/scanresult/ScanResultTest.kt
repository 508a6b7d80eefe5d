package com.ralvovex.valigate.app.ui.scanresult

import android.content.Intent
import android.net.Uri
import com.ralvovex.valigate.app.content
import com.ralvovex.valigate.app.grantAll
import com.ralvovex.valigate.app.scan
import com.ralvovex.valigate.qrFrame
import com.ralvovex.valigate.ui.scan.ScanFragment
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import stubs.Launcher
import stubs.Phone

/**
 * The result page of a registered label, as the scan hands it on: validity, product information,
 * and the promo buttons the server gives, on a screen tall enough to show them all.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ScanResultTest {
    companion object {
        private val server = BackendServer()

        @JvmStatic
        @BeforeClass
        fun startServer() = Launcher.pointAppAt(server)

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()

        /**
         * The code scanned in every test; the server answers it as a registered genuine label with
         * promo buttons.
         */
        private const val GENUINE = "https://verify.example/3PQ9/XG8KCXN875FZL"
    }

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUpPhone() {
        Phone.setUp(context)
        grantAll(context)
    }

    @After
    fun closeApp() {
        server.failing.clear()
        Phone.close()
        // A frame pending when a popup closes the camera is dropped, not a crash.
        assertTrue(server.envelopes.none { "ImageReader closed." in it.body })
    }

    @Test
    fun theResultShowsValidityProductInformationAndPromoButtons() {
        scan(GENUINE)

        // Waiting for a promo button means the promo call has finished. "Spring campaign" must not
        // be among the texts on this page.
        assertTrue(Phone.waitForText("Shop the range"))
        assertTrue(Phone.texts().containsAll(listOf("Genuine product", "This label was issued by the brand owner.", "Care instructions")))
        assertFalse("Spring campaign" in Phone.texts())

        // The section toggles: the first tap shows the countries and batch text, the second hides
        // them again.
        Phone.tap("Product information")
        assertTrue(Phone.waitForText("DE, AT, CH"))
        assertTrue("B-2025-0217" in Phone.texts())
        Phone.tap("Product information")
        assertTrue(Phone.waitFor { "B-2025-0217" !in Phone.texts() })
    }

    @Test
    fun aPromoTapPostsFeedbackAndOpensTheLink() {
        val activity = scan(GENUINE)

        Phone.tap("Shop the range")

        assertTrue(Phone.waitFor { server.feedbacks.isNotEmpty() })
        // The last feedback must equal the expected record for this label and the tapped button.
        assertEquals(BackendServer.Feedback("EXM-3PQ9-0001", 101, 3), server.feedbacks.last())
        // nextStartedActivity gives the intent the activity launched, which must view the promo
        // link.
        val link = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://shop.brand.example/vgbrand11", link.dataString)
    }

    @Test
    fun failingPromoButtonsOfferARetryThatLoadsThem() {
        // With PROMO failing the page offers Retry. The failure is removed before the tap, so the
        // retry can load the buttons.
        server.failing += BackendServer.Endpoint.PROMO
        scan(GENUINE)

        assertTrue(Phone.waitForText("Retry"))
        server.failing -= BackendServer.Endpoint.PROMO
        Phone.tap("Retry")
        assertTrue(Phone.waitForText("Shop the range"))
    }

    @Test
    fun aFailingVerificationShowsItsErrorAndDismissResumesScanning() {
        server.failing += BackendServer.Endpoint.VERIFY
        scan(GENUINE)

        assertTrue(Phone.waitForText("The label could not be checked"))
        // The camera is turned to an empty frame before dismissing, so the scanner returns to its
        // guidance instead of reading the label again.
        CameraStandIn.frame = { width, height -> qrFrame(null, width, height) }
        Phone.tap("Dismiss")
        assertTrue(Phone.waitForText("Point the camera at the code on the label"))
    }

    @Test
    fun backReturnsToTheScanner() {
        val activity = scan(GENUINE)
        assertTrue(Phone.waitFor { activity.content() is ScanResultFragment })

        // Sends back through the dispatcher, as a back gesture or button would.
        activity.get().onBackPressedDispatcher.onBackPressed()

        assertTrue(Phone.waitFor { activity.content() is ScanFragment })
    }

    @Test
    fun aLabelLinkOpenedOnTheResultPageReturnsToTheScanner() {
        val activity = scan(GENUINE)
        assertTrue(Phone.waitFor { activity.content() is ScanResultFragment })

        // A VIEW intent holding a label link becomes the activity's intent, and a pause and resume
        // make it handled; the result page must give way to the scanner.
        activity.get().intent = Intent(Intent.ACTION_VIEW, Uri.parse(GENUINE))
        activity.pause().resume()

        assertTrue(Phone.waitFor { activity.content() is ScanFragment })
    }
}
