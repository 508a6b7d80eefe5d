/*
 * Hosts the scanner flow in one activity by registering a host with Valigate, so each screen the
 * library asks to show replaces the content container. Scanning then starts at once, unless login
 * is enabled and the stored state says the user is not logged in; in that case the login screen is
 * shown first. On resume, a view intent that carries data sends the library back to the scanner.
 */
package com.ralvovex.valigate.app

import android.content.Intent
import android.os.Bundle

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.ValigateHost
import com.ralvovex.valigate.app.ui.login.LoginFragment

import kotlinx.coroutines.launch

import timber.log.Timber

class StoreActivity : AppCompatActivity(R.layout.activity_main) {
    companion object {
        fun getContentLayoutId(): Int = R.id.content
        const val STACK_LOGIN = "login"
    }

    private val host = Host()
    private val model: StoreViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.Transparent.toArgb(), Color.Transparent.toArgb())
        )
        super.onCreate(savedInstanceState)

        // The host is set before either branch below calls scan.
        Valigate.setHost(host = host)

        if (!StoreApplication.isLoginEnabled()) {
            Valigate.scan()
        } else {
            // isLoggedIn suspends, so the check runs in a coroutine tied to this activity's
            // lifecycle.
            lifecycleScope.launch {
                if (model.isLoggedIn()) {
                    Valigate.scan()
                } else {
                    with (supportFragmentManager.beginTransaction()) {
                        replace(getContentLayoutId(), LoginFragment::class.java, null, null)
                        // Unlike the fragments that Host shows, login is put on the back stack
                        // under STACK_LOGIN.
                        addToBackStack(STACK_LOGIN)
                        commit()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val intent = intent

        Timber.v("got deeplink: ${intent?.data}, action: ${intent?.action}, $intent")

        if (intent != null && intent.action == Intent.ACTION_VIEW && intent.data != null) {
            Valigate.returnToScanner()
            // Clearing the intent stops the same deep link from calling returnToScanner again on
            // the next resume.
            setIntent(null)
        }
    }

    private inner class Host : ValigateHost {
        /**
         * viewMode is not used: every fragment replaces the content container, and no back stack
         * entry is added.
         */
        override fun show(fragment: Fragment, viewMode: ValigateHost.ViewMode) {
            supportFragmentManager.beginTransaction()
                .replace(getContentLayoutId(), fragment)
                .commit()
        }
    }
}
