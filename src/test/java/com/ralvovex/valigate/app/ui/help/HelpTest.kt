/*
 * Checks the scanner's tutorial under Robolectric against a stub backend. The leading "a" in the
 * first test's name makes it sort first under NAME_ASCENDING. The other tests use the scan helper,
 * which taps Finish if the tutorial shows, and then open the tutorial again on purpose.
 */
package com.ralvovex.valigate.app.ui.help

import com.ralvovex.valigate.app.StoreActivity
import com.ralvovex.valigate.app.grantAll
import com.ralvovex.valigate.app.scan
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BackendServer
import stubs.CameraStandIn
import stubs.Launcher
import stubs.Phone

/**
 * The tutorial: on the first scan, from the scan menu and from the timeout popup. The first-run
 * test comes first, while the tutorial has not been shown in this run.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class HelpTest {
    companion object {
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
    fun setUpPhone() {
        Phone.setUp(context)
        // Granting camera and location before every test lets each start go past the requirements
        // straight to the scanner.
        grantAll(context)
    }

    @After
    fun closeApp() = Phone.close()

    @Test
    fun aTheFirstScanShowsTheTutorialOnceWithItsTexts() {
        // Reads the tutorial's animation JSON and collects the nm name of each top-level layer;
        // every HelpText entry's lottieKey must be among them, so renaming a layer or adding an
        // entry without a layer fails here.
        val asset = context.assets.open("help_animation/help_animation.json").reader().use { it.readText() }
        val layers = Json.parseToJsonElement(asset).jsonObject.getValue("layers").jsonArray
            .map { it.jsonObject.getValue("nm").jsonPrimitive.content }
        assertTrue(layers.containsAll(HelpText.entries.map { it.lottieKey }))

        Phone.start(StoreActivity::class.java)
        assertTrue(Phone.waitForText("Finish"))
        Phone.tap("Finish")
        assertTrue(Phone.waitForText("Point the camera at the code on the label"))
        // After a restart the tutorial must not return: the test waits for camera frames instead
        // and checks that Finish is absent.
        Phone.close()

        Phone.start(StoreActivity::class.java)
        assertTrue(Phone.waitFor { CameraStandIn.framesDelivered > 0 })
        assertFalse("Finish" in Phone.texts())
    }

    @Test
    fun theScanMenusTutorialShowsItAgainAndRepeatReplaysIt() {
        scan(null)
        Phone.tap("More options")
        Phone.tap("Tutorial")

        assertTrue(Phone.waitForText("Repeat", 30_000))
        Phone.tap("Repeat")
        // After Repeat the tutorial must be back at its Finish state with Repeat gone, which shows
        // the replay ran.
        assertTrue(Phone.waitFor { "Repeat" !in Phone.texts() && "Finish" in Phone.texts() })
        Phone.tap("Finish")
        assertTrue(Phone.waitForText("Point the camera at the code on the label"))
    }

    @Test
    fun theTimeoutPopupsHelpOpensIt() {
        scan(null)
        // The camera shows frames without a code, so the scanner runs until its "No label found"
        // popup, with a longer wait passed to waitForText.
        assertTrue(Phone.waitForText("No label found", 40_000))

        Phone.tap("Help")

        assertTrue(Phone.waitForText("Finish"))
    }
}
