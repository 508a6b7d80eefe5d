/*
 * Checks what ConfigurationWrapper reads from the built-in configuration: endpoints, promo URLs,
 * the hybrid timeout, the connectivity mode and the product index. It also checks how a product
 * without endpoints of its own falls back, and how ResolutionParser picks a camera size from a
 * name.
 */
package com.ralvovex.valigate.model.configuration

import android.app.Application
import android.util.Size
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConfigurationWrapperTest {
    @Test
    fun theBuiltInConfigurationGivesItsProductsEndpointsTimeoutsAndMode() {
        val configuration = ConfigurationDefaults.defaultConfiguration()

        assertEquals("https://portal.example/3PQ6/api/valigate/v1/verify", configuration.verifyApi)
        assertEquals("https://portal.example/3PQ6/api/v3/report/", configuration.reportApi)
        with(configuration.resultConfiguration) {
            assertEquals("https://portal.example/3PQ6/api/crm_buttons/enabled/", promoExaminationApiUrl)
            assertEquals("https://portal.example/", promoAssetsBaseUrl)
            assertNull(promoFeedbackApiUrl)
        }
        assertEquals(5.seconds, configuration.hybridVerifyTimeout)
        assertEquals(ConfigurationWrapper.ConnectivityMode.ONLINE, configuration.connectivityMode)
        assertEquals(true, configuration.isProductIndexAvailable())
    }

    @Test
    fun withoutEndpointsOfItsOwnAProductUsesTheApplicationsThenTheDefaults() {
        // Product index 3 has no endpoints of its own, so its verify and promo URLs come from
        // other levels and differ from the default product's.
        val configuration = ConfigurationDefaults.defaultConfiguration().copy(productIndex = 3)

        assertEquals("https://verify.example/3PQ6/api/valigate/v1/verify/", configuration.verifyApi)
        assertEquals("https://backend.example/3PQ6/api/crm_buttons/enabled/", configuration.resultConfiguration.promoExaminationApiUrl)
    }

    @Test
    fun resolutionsPickTheirSizeFromTheCamerasSizes() {
        val sizes = listOf(Size(640, 480), Size(1280, 720), Size(1920, 1080), Size(4000, 3000))
        // Parses a resolution name and picks from the four sizes below, which are listed smallest
        // to largest.
        fun select(name: String) = ResolutionParser.parseResolution(name).select(sizes)

        assertEquals(Size(4000, 3000), select("max"))
        assertEquals(Size(1280, 720), select("max_hd"))
        assertEquals(Size(1280, 720), select("max_below_hd"))
        // 640×480 has 307,200 px and is the only size under 0.5 MP. 1920×1080 has 2,073,600 px,
        // the largest under 2.1 MP. 1280×720 has 921,600 px, the largest under 1,000,000 px.
        assertEquals(Size(640, 480), select("max_below0.5mp"))
        assertEquals(Size(1920, 1080), select("max_below2.1mp"))
        assertEquals(Size(1280, 720), select("max_below1000000px"))
        // An explicit size is returned as written even though the camera list lacks it.
        assertEquals(Size(800, 600), select("800x600"))
    }
}
