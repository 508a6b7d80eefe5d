package com.ralvovex.valigate.app.ui.login

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.ralvovex.valigate.app.StoreActivity
import com.ralvovex.valigate.app.StoreViewModel
import com.ralvovex.valigate.app.grantAll
import com.ralvovex.valigate.app.model.LoginPreferences
import com.ralvovex.valigate.ui.ValigateFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.BackendServer
import stubs.Launcher
import stubs.Phone

/**
 * Login and registration, with the login screen shown in the app's content as StoreActivity shows
 * it when login is enabled and no one is logged in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class LoginTest {
    companion object {
        /**
         * One server is started before the first test and stopped after the last, so anything it
         * records is shared by every test of the class.
         */
        private val server = BackendServer()

        @JvmStatic
        @BeforeClass
        fun startServer() = Launcher.pointAppAt(server)

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    /**
     * The Robolectric application, used to set up the phone and to open LoginPreferences and
     * StoreViewModel directly in assertions.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUpPhone() {
        Phone.setUp(context)
        grantAll(context)
    }

    @After
    fun closeApp() = Phone.close()

    /**
     * Gives the fragment now in the activity's content container, or null when there is none; the
     * tests poll it to learn which screen the flow has reached.
     */
    private fun ActivityController<StoreActivity>.shown(): Fragment? =
        get().supportFragmentManager.findFragmentById(StoreActivity.getContentLayoutId())

    /**
     * Starts StoreActivity and replaces its content with a new LoginFragment on a back-stack entry
     * named STACK_LOGIN; the wait for "No account yet?" makes sure the login screen is drawn
     * before anything is tapped.
     */
    private fun showLogin(): ActivityController<StoreActivity> {
        val activity = Phone.start(StoreActivity::class.java)
        activity.get().supportFragmentManager.beginTransaction()
            .replace(StoreActivity.getContentLayoutId(), LoginFragment::class.java, null, null)
            .addToBackStack(StoreActivity.STACK_LOGIN)
            .commit()
        assertTrue(Phone.waitForText("No account yet?"))
        return activity
    }

    /**
     * Opens registration from the login screen, fills every field and submits; password and
     * confirmation are separate arguments so a test can make them differ. The date of birth is set
     * by opening its picker and confirming whatever date it offers.
     */
    private fun register(activity: ActivityController<StoreActivity>, email: String, password: String, confirmation: String) {
        Phone.tap("Create account")
        assertTrue(Phone.waitFor { activity.shown() is RegisterFragment })
        // The sex field shows no label in this label mode: the test picks the value as its menu
        // would.
        ViewModelProvider(activity.shown()!!)[RegisterViewModel::class.java].run {
            changeInput(state.input.copy(sex = RegisterViewModel.Sex.FEMALE))
        }
        // Lets 500 ms pass after the view-model change so the form shows the new sex before typing
        // starts.
        Phone.pass(500)
        Phone.type("First name", "Ada")
        Phone.type("Last name", "Lovelace")
        Phone.tap("Date of birth")
        Phone.tap("OK")
        Phone.type("Email address", email)
        Phone.type("Phone number", "+44 20 7946 0000")
        Phone.type("Password", password)
        Phone.type("Confirm password", confirmation)
        Phone.tap("Create account")
    }

    @Test
    fun aRegisteredUserLogsInAndTheScanStarts() {
        val activity = showLogin()
        register(activity, "ada@example.org", "analytical-1", "analytical-1")
        assertTrue(Phone.waitFor { activity.shown() is LoginFragment })

        Phone.type("Email address", "ada@example.org")
        Phone.type("Password", "analytical-1")
        Phone.tap("Login")

        assertTrue(Phone.waitFor { activity.shown() is ValigateFragment })
        // A new StoreViewModel built on the context is asked, so the check does not rest on the
        // activity's own view-model instance.
        assertTrue(runBlocking { StoreViewModel(context).isLoggedIn() })
    }

    @Test
    fun mismatchingPasswordsAreShownAndNothingIsStored() {
        val activity = showLogin()
        register(activity, "grace@example.org", "compiler-1", "compiler-2")

        assertTrue(Phone.waitForText("The passwords do not match."))
        // Three seconds pass after the error appears, so a late navigation or save would have
        // happened before the checks below.
        Phone.pass(3_000)
        assertTrue(activity.shown() is RegisterFragment)
        // The stored login may be null or belong to someone else; the check passes in both cases
        // as long as the user name is not the refused one.
        assertNotEquals("grace@example.org", runBlocking { LoginPreferences(context).getLogin() }?.userName)
    }

    @Test
    fun aWrongPasswordFailsAndStaysOnTheLogin() {
        // A login is saved in LoginPreferences before the screen opens. The test then types the
        // same address with a different password.
        runBlocking { LoginPreferences(context).saveLogin("alan@example.org", "enigma-1") }
        val activity = showLogin()

        Phone.type("Email address", "alan@example.org")
        Phone.type("Password", "enigma-2")
        Phone.tap("Login")

        assertTrue(Phone.waitForText("Login failed"))
        assertTrue(activity.shown() is LoginFragment)
    }
}
