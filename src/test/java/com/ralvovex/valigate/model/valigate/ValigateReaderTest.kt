/*
 * Feeds synthetic 640×480 QR frames to a reader built on the built-in configuration and checks the
 * action each frame yields. A product code finishes with its payload, and an unrelated code is a
 * WrongQrCode. Another product's code switches to that product, and an empty frame is Ignored with
 * NO_QR_CODE guidance. Each test gets its own reader, which keeps state between process calls, and
 * the timeout test relies on that.
 */
package com.ralvovex.valigate.model.valigate

import android.app.Application
import android.util.Size
import com.ralvovex.valigate.model.configuration.ConfigurationDefaults
import com.ralvovex.valigate.model.image.GrayscaleImage
import com.ralvovex.valigate.frameMetaData
import com.ralvovex.valigate.qrFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ValigateReaderTest {
    private val reader = ValigateReader(ConfigurationDefaults.defaultConfiguration().unprocessedConfiguration, 0, null)

    /**
     * Builds a frame holding the text, or no code for null, stamped with the given timestamp; it
     * returns only the resulting action.
     */
    private fun process(text: String?, timestamp: Long = 0) =
        reader.process(GrayscaleImage(qrFrame(text), Size(640, 480), timestamp), frameMetaData, 100f).resultAction

    @Test
    fun aCodeOfTheProductFinishesWithItsPayload() {
        val action = process("https://verify.example/3PQ9/XG8KCXN875FZL") as ResultAction.Finished

        assertTrue(action.wasSuccessful)
        assertEquals("https://verify.example/3PQ9/XG8KCXN875FZL", action.barcodePayload)
    }

    @Test
    fun aCodeOfNoProductIsAWrongCode() {
        val action = process("https://example.org/hello") as ResultAction.WrongQrCode

        assertEquals("https://example.org/hello", action.barcodePayload)
        // An ordinary unknown code does not trigger a customer-specific reaction.
        assertFalse(action.isCustomerSpecificReaction)
    }

    @Test
    fun aCodeOfAnotherProductSwitchesToIt() {
        // The reader answers with a switch to product index 3 instead of reading the code as its
        // own.
        assertEquals(ResultAction.SwitchProduct(3), process("TIGER"))
    }

    @Test
    fun aFrameWithoutCodeGivesNoResultAndAsksForTheCode() {
        val result = reader.process(GrayscaleImage(qrFrame(null), Size(640, 480)), frameMetaData, 100f)

        assertEquals(ResultAction.Ignored, result.resultAction)
        assertEquals(GuidanceMessage.NO_QR_CODE, result.results.guidanceMessage)
    }

    @Test
    fun withoutCodeTheScanTimesOut() {
        // An empty frame at 0 ms, then another 31,000 ms later, is enough for the reader to report
        // inactivity.
        process(null, timestamp = 0)

        assertTrue(process(null, timestamp = 31_000) is ResultAction.InactivityTimeout)
    }
}
