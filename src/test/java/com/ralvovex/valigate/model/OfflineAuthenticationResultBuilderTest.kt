/*
 * Checks the offline results the builder makes from a status code. 200, 301 and 900 each give a
 * fixed validity with title, text and colour. Every result built is flagged as offline, and any
 * other status, here 404, gives null.
 */
package com.ralvovex.valigate.model

import android.app.Application
import com.ralvovex.valigate.model.OfflineAuthenticationResultBuilder.OfflineAuthenticationResult.Validity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineAuthenticationResultBuilderTest {
    @Test
    fun buildsTheOfflineStatesWithTheirTextsAndNothingForOtherStatuses() {
        val context = RuntimeEnvironment.getApplication()

        // For a non-null result, asserts the offline flag and returns only the validity; null
        // passes through untouched, so the 404 case reaches assertNull without the flag check.
        fun validity(status: Int) = OfflineAuthenticationResultBuilder.build(context, status)?.let {
            assertEquals(true, it.isOfflineResult)
            it.validity
        }

        assertEquals(
            Validity(200, "Genuine", "This label was checked on the phone and is genuine.", "#0f9171", "", false, 0),
            validity(200)
        )
        assertEquals(
            Validity(
                301, "Not confirmed",
                "This label could not be confirmed on the phone. Scan it again with an internet connection.",
                "#000000", "", false, 0
            ),
            validity(301)
        )
        assertEquals(
            Validity(900, "Not genuine", "This label is not genuine. Please report the problem.", "#df410b", "", false, 0),
            validity(900)
        )
        assertNull(validity(404))
    }
}
