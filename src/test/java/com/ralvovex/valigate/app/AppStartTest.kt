/*
 * Starts the store app's StoreActivity under Robolectric against a stub backend and checks what
 * the user sees on the way to the scanner. The cases are loading followed by the scanner with its
 * first-run tutorial, the camera request when only location is granted, the update screen opening
 * the store, the unsupported-device message, and the error screen with details and retry. Helpers
 * from Screens grant permissions and find the fragment in the content slot.
 */
package com.ralvovex.valigate.app

import android.Manifest
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.ralvovex.valigate.ui.init.AppUpdateRequiredFragment
import com.ralvovex.valigate.ui.scan.ScanFragment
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
import org.robolectric.shadows.ShadowBuild
import stubs.BackendServer
import stubs.Launcher
import stubs.Phone

/**
 * The app's start as a user starts it: configuration, requirements, then the scanner.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        /**
         * A var because the no-server test replaces it with a new server on the same port;
         * stopServer then stops the replacement.
         */
        private var server = BackendServer()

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
    fun closeApp() = Phone.close()

    @Test
    fun aServedConfigurationLeadsFromLoadingToTheScanner() {
        grantAll(context)
        val shown = mutableListOf<String>()
        // Registered with recursive set to true, so fragments started in child fragment managers
        // are recorded too, in start order.
        Phone.start(StoreActivity::class.java) { activity ->
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentStarted(manager: FragmentManager, fragment: Fragment) {
                    shown += fragment.javaClass.simpleName
                }
            }, true)
        }

        // The scanner opens with the tutorial on the first start.
        assertTrue(Phone.waitForText("How it works"))
        // List minus drops only the first "ValigateFragment", leaving the content fragments in the
        // order they started.
        assertEquals(listOf("ConfigurationLoadingFragment", "ScanFragment"), shown - "ValigateFragment")
        Phone.tap("Finish")
        assertTrue(Phone.waitForText("Point the camera at the code on the label"))
    }

    @Test
    fun withoutTheCameraTheRequirementsAskForItUntilGranted() {
        Phone.grant(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = Phone.start(StoreActivity::class.java)
        assertTrue(Phone.waitForText("Allow camera"))
        Phone.tap("Allow camera")
        // Only the camera is requested because both location permissions were granted before the
        // start.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.toList())

        grantAll(context)
        // Pause and resume stand in for returning from the system dialog; with everything now
        // granted, the requirements give way to the scanner.
        activity.pause().resume()
        assertTrue(Phone.waitFor { activity.content() is ScanFragment })
    }

    @Test
    fun anOutdatedAppIsSentToTheStore() {
        grantAll(context)
        server.minimumAppVersion = "5.0.0"
        // The finally block restores the version even when an assertion fails, since this class's
        // closeApp does not reset it.
        try {
            val activity = Phone.start(StoreActivity::class.java)
            assertTrue(Phone.waitForText("Update"))
            assertTrue(activity.content() is AppUpdateRequiredFragment)
            Phone.tap("Update")
            val store = shadowOf(activity.get()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, store.action)
            // The store link is built from the app's own package name.
            assertEquals("https://play.google.com/store/apps/details?id=com.ralvovex.valigate.app", store.dataString)
        } finally {
            server.minimumAppVersion = "4.0.0"
        }
    }

    @Test
    fun anUnsupportedDeviceIsTold() {
        grantAll(context)
        // Sets the model the app reads from Build for this test, to one the app turns away.
        ShadowBuild.setModel("Nexus S")
        Phone.start(StoreActivity::class.java)

        assertTrue(Phone.waitForText("Device not supported"))
        assertTrue("Labels cannot be checked with this device." in Phone.texts())
    }

    @Test
    fun withoutTheServerTheErrorOffersDetailsAndRetry() {
        grantAll(context)
        // The port is read from the end of baseUrl before stopping, so the restarted server
        // listens where the app already points.
        val port = server.baseUrl.substringAfterLast(':').toInt()
        server.stop()
        val activity = Phone.start(StoreActivity::class.java)
        assertTrue(Phone.waitForText("Retry"))
        Phone.tap("Show details")
        assertTrue(Phone.waitForText("Hide details"))

        // The new server on the old port makes Retry load the configuration and reach the scanner.
        server = BackendServer(port).apply { start() }
        Phone.tap("Retry")
        assertTrue(Phone.waitFor { activity.content() is ScanFragment })
    }
}
