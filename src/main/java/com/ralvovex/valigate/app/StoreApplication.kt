/*
 * Sets up process-wide state at startup. It initializes the Valigate library in app mode with this
 * app's version and build flags, applies the app theme, installs the help and scan-result
 * providers, and then starts Sentry. Library exceptions reach Sentry through the handler given to
 * Valigate. Sentry is configured to send no traces, profiles, sessions, screenshots, view
 * hierarchies or default personal data. AppStartMetrics calls at the start and end of onCreate
 * bracket the startup measurement.
 */
package com.ralvovex.valigate.app

import android.app.Application

import com.google.android.gms.common.wrappers.InstantApps
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.app.ui.help.StoreAppHelpProvider
import com.ralvovex.valigate.app.ui.theme.colorScheme
import com.ralvovex.valigate.app.ui.theme.valigateShapes
import com.ralvovex.valigate.app.ui.theme.valigateTypography
import com.ralvovex.valigate.ui.HelpProvider
import com.ralvovex.valigate.ui.ScanResultProvider
import com.ralvovex.valigate.ui.theme.Theme

import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.performance.AppStartMetrics
import io.sentry.android.fragment.FragmentLifecycleIntegration

class StoreApplication : Application() {
    private fun configureSentry() {
        SentryAndroid.init(this) { options ->
            options.dsn = System.getProperty("valigate.sentryDsn", "<SENTRY_DSN>")
            options.isDebug = false
            options.isAttachStacktrace = false
            options.isSendDefaultPii = false
            options.isEnableAutoSessionTracking = false
            options.isAttachScreenshot = false
            options.isAttachViewHierarchy = false
            options.isSendClientReports = false
            options.tracesSampleRate = 0.0
            options.profilesSampleRate = 0.0
            options.addIntegration(
                FragmentLifecycleIntegration(this@StoreApplication)
            )

            options.environment = "production"

            options.setTag("flavor", "total")
            // This tag uses the same InstantApps check as appType in onCreate, so events can be
            // split by install type.
            options.setTag("instant-app", InstantApps.isInstantApp(this@StoreApplication).toString())
        }
    }

    override fun onCreate() {
        // This runs before super.onCreate, so the startup measurement begins as early as possible.
        AppStartMetrics.onApplicationCreate(this)

        super.onCreate()

        // The SDK runs in app mode: the app shows its screens. Library exceptions are forwarded to
        // Sentry as INFO events.
        Valigate.initialize(
            context = this,
            settings = Valigate.Settings(
                valigateAppId = "<VALIGATE_APP_ID>",
                appVersion = BuildConfig.VERSION_NAME,
                appType = if (InstantApps.isInstantApp(this)) "Instant App" else "Android App",
                useToolbarLogo = BuildConfig.USE_LOGO,
                isSdk = false,
                isCustomCustomerReactionEnabled = BuildConfig.IS_CUSTOM_CUSTOMER_REACTION_ENABLED,
                exceptionHandler = {
                    val event = SentryEvent(it)

                    event.level = SentryLevel.INFO

                    Sentry.captureEvent(event)
                }
            )
        )

        Theme.theme(colorScheme(), valigateTypography, valigateShapes)

        HelpProvider.setProvider(StoreAppHelpProvider)
        // Both providers are process-wide singletons that are set once here, before any activity
        // asks for help or result screens.
        ScanResultProvider.setProvider(RalvovexScanResultProvider)

        configureSentry()

        AppStartMetrics.onApplicationPostCreate(this)
    }

    companion object {
        /**
         * This comes from a build flag, so it stays fixed for the life of the build; StoreActivity
         * uses it to decide whether to check login before scanning.
         */
        fun isLoginEnabled(): Boolean = BuildConfig.IS_LOGIN_ENABLED
    }
}
