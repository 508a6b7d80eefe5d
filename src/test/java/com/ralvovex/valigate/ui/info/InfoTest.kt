/*
 * Drives the information screen reached from the scan menu and checks the licences text against
 * the bundled library data. openInfo scans with no code, opens the menu's Information entry and
 * returns the activity controller. The legal links must leave as VIEW intents carrying a
 * custom-tabs session extra, and the version tab shows the versions and opens a licence dialog for
 * a tapped library. The last test reads R.raw.aboutlibraries itself and matches each library to
 * its own section of Valigate.licensesText.
 */
package com.ralvovex.valigate.ui.info

import android.content.Intent
import com.ralvovex.valigate.R
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.app.content
import com.ralvovex.valigate.app.grantAll
import com.ralvovex.valigate.app.scan
import com.ralvovex.valigate.ui.scan.ScanFragment
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer
import stubs.Launcher
import stubs.Phone

/**
 * The information screen from the scan menu: the legal links, the versions and the libraries with
 * their licences.
 */
@RunWith(RobolectricTestRunner::class)
class InfoTest {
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
        grantAll(context)
    }

    @After
    fun closeApp() = Phone.close()

    private fun openInfo() = scan(null).also {
        Phone.tap("More options")
        Phone.tap("Information")
    }

    @Test
    fun theLegalLinksOpenInACustomTab() {
        val activity = openInfo()

        // Each legal link is tapped in turn, and nextStartedActivity takes the intent that the tap
        // launched.
        for ((action, url) in listOf("Imprint" to "https://ralvovex360.io/imprint", "Privacy policy" to "https://ralvovex360.io/privacy-policy")) {
            Phone.tap(action)
            val intent = shadowOf(activity.get()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
            // The session extra is what makes the intent open in a custom tab, not in a plain
            // browser.
            assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"))
        }
    }

    @Test
    fun theVersionTabShowsTheVersionsAndEachLibrarysLicence() {
        val activity = openInfo()
        Phone.tap("Version")

        // Both versions are one text, each line ending in a newline.
        assertTrue(Phone.waitForText("App: 4.5.8(20250227)\nSDK: 3.8.8\n"))
        Phone.tap("Aboutlibraries Core")
        // The licence dialog is recognised by a phrase from its licence text; OK closes it again.
        assertTrue(Phone.waitFor { Phone.texts().any { "Version 2.0, January 2004" in it } })
        Phone.tap("OK")
        assertTrue(Phone.waitFor { Phone.texts().none { "Version 2.0, January 2004" in it } })

        // Back from the information screen must return to the scanner.
        activity.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(Phone.waitFor { activity.content() is ScanFragment })
    }

    @Test
    fun theLicencesTextNamesEachLibraryWithItsLicences() {
        val raw = context.resources.openRawResource(R.raw.aboutlibraries).reader().use { it.readText() }
        val data = Json.parseToJsonElement(raw).jsonObject
        // Maps each licence id to its display name, so a library's licence ids can be turned into
        // the names the HTML shows.
        val licenceNames = data.getValue("licenses").jsonObject.mapValues { it.value.jsonObject.getValue("name").jsonPrimitive.content }

        val html = runBlocking { Valigate.licensesText(context) }

        // Libraries may share a name (two are called Annotations): each has a section of its own.
        val sections = html.split("<h2>").drop(1)
        // Splitting at each <h2> and dropping the text before the first heading leaves one piece
        // per heading, so the number of pieces must equal the number of libraries.
        val libraries = data.getValue("libraries").jsonArray.map { it.jsonObject }
        assertEquals(libraries.size, sections.size)
        for (library in libraries) {
            val name = library.getValue("name").jsonPrimitive.content
            val licences = library.getValue("licenses").jsonArray.map { licenceNames.getValue(it.jsonPrimitive.content) }
            // A library passes if some section is headed by its exact name and contains the names
            // of all its licences.
            assertTrue(name, sections.any { it.startsWith("$name</h2>") && licences.all { licence -> licence in it } })
        }
    }
}
