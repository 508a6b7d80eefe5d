/*
 * Holds the data and actions behind the info screen. On creation it loads, on the IO dispatcher, a
 * list that starts with the app and SDK versions and then has one entry per library from the
 * bundled aboutlibraries resource. It publishes that list as Compose state. The two open methods
 * resolve a URL string resource and show it in a Custom Tab tinted with the caller's color.
 */
package com.ralvovex.valigate.ui.info

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.annotation.StringRes
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.entity.Library
import com.mikepenz.aboutlibraries.util.withJson
import com.ralvovex.valigate.R
import com.ralvovex.valigate.Valigate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class InfoViewModel(application: Application) : AndroidViewModel(application) {
    enum class TabContent(@StringRes val titleRes: Int) {
        LEGAL(R.string.info_legal_title),
        VERSION(R.string.info_version_title)
    }

    /**
     * Rows of the version list. In the loaded list, one Version comes first and a LibraryContent
     * follows for each library.
     */
    interface VersionContent {
        data class Version(val appVersion: String, val sdkVersion: String) : VersionContent
        data class LibraryContent(val value: Library) : VersionContent
    }

    /**
     * Starts empty, so the screen can render before loading finishes. Only this class assigns it.
     */
    var versionStatement: List<VersionContent> by mutableStateOf(emptyList())
        private set

    init {
        viewModelScope.launch {
            // Parsing the raw JSON resource runs off the main thread. The assignment happens back
            // in viewModelScope's context.
            versionStatement = withContext(Dispatchers.IO) {
                val libs = Libs.Builder().withJson(getApplication(), R.raw.aboutlibraries).build()
                listOf(VersionContent.Version(Valigate.settings.appVersion, Valigate.version())) +
                        libs.libraries.map { VersionContent.LibraryContent(it) }
            }
        }
    }

    /**
     * Any exception from building or launching the intent is caught and logged, so a failed open
     * never reaches the click handler.
     */
    private fun openLink(context: Context, color: Color, url: String) {
        try {
            CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(color.toArgb())
                        .build()
                ).build()
                .launchUrl(context, Uri.parse(url))
        } catch (e: Exception) {
            Timber.e(e, "Failed to open link, no browser installed")
        }
    }

    fun openImprint(context: Context, color: Color) {
        val url = context.getString(R.string.info_legal_url_imprint)
        openLink(context, color, url)
    }

    fun openPrivacyPolicy(context: Context, color: Color) {
        val url = context.getString(R.string.info_legal_url_privacy_policy)
        openLink(context, color, url)
    }
}
