/*
 * Holds one shared Ktor HTTP client on the CIO engine; initialize builds it and client returns it,
 * throwing until initialize has run. Every request gets one-minute timeouts, JSON content
 * negotiation with the shared json instance, an Accept-Language header from the device's first
 * locale, and a user agent naming the SDK, Android release, app version and app id. Request
 * logging goes to Timber under the "http" tag, at full detail only in debug builds.
 */
package com.ralvovex.valigate.model.api

import android.content.Context
import android.os.Build
import androidx.core.os.ConfigurationCompat
import com.ralvovex.valigate.Valigate
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import kotlin.time.Duration.Companion.minutes
import timber.log.Timber

object HttpClients {
    private var _client: HttpClient? = null

    private fun getLanguage(context: Context): String {
        val locale = ConfigurationCompat
            .getLocales(context.resources.configuration)[0]
        // Falls back to "en" when no first locale is returned.
        return locale?.language ?: "en"
    }

    private fun getUserAgent(): String {
        val version = Build.VERSION.RELEASE
        // Keeps only the text before the first hyphen, so "2.3.1-beta" becomes "2.3.1"; without a
        // hyphen the whole string is kept.
        val versionName = Valigate.settings.appVersion.substringBefore("-")
        val applicationId = Valigate.settings.valigateAppId
        return "ValiGateSDK/${Valigate.version()} (Android/$version;$versionName;$applicationId)"
    }


    private fun languageHeaderPlugin(context: Context): ClientPlugin<Unit> = createClientPlugin("LanguageHeaderPlugin") {
        onRequest { builder, _ ->
            builder.headers.apply {
                // Removing first leaves exactly one Accept-Language value, replacing any the
                // caller set.
                remove("Accept-Language")
                // The locale is read on each request, so a language change applies to later calls.
                append("Accept-Language", getLanguage(context))
            }
        }
    }

    val client: HttpClient
        get() = _client
            ?: throw IllegalStateException("call initialize before accessing the client")

    internal fun initialize(context: Context, isDebugBuild: Boolean) {
        _client = HttpClient(CIO) {
            install(HttpTimeout) {
                connectTimeoutMillis = 1.minutes.inWholeMilliseconds
                requestTimeoutMillis = 1.minutes.inWholeMilliseconds
                socketTimeoutMillis = 1.minutes.inWholeMilliseconds
            }
            install(ContentNegotiation) {
                json(json)
            }
            // The application context keeps the plugin from holding a shorter-lived context.
            install(languageHeaderPlugin(context.applicationContext))
            install(UserAgent) {
                // Computed once here, so Valigate.settings must already be populated.
                agent = getUserAgent()
            }
            install(Logging) {
                level = if (isDebugBuild) LogLevel.ALL else LogLevel.NONE
                logger = object : Logger {
                    override fun log(message: String) {
                        Timber.tag("http").d(message)
                    }
                }
            }
        }
    }

}
