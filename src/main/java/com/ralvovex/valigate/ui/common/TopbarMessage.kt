/*
 * Chooses the top bar center for the current composition. It returns the logo resource when the
 * useToolbarLogo setting is on, and the title string otherwise. The setting is read on each call,
 * so nothing is cached here.
 */
package com.ralvovex.valigate.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import com.ralvovex.valigate.R
import com.ralvovex.valigate.Valigate

@Composable
fun topBarCenter(): TopBarCenter {
    // Previews always show the text title instead of reading the settings
    return if (LocalInspectionMode.current) {
        TopBarCenter.Title(title = stringResource(R.string.top_bar_title))
    } else {
        // Reached only outside inspection mode, so Valigate.settings is accessed only when the app
        // really runs.
        if (Valigate.settings.useToolbarLogo) {
            TopBarCenter.Logo(R.drawable.logo_topbar)
        } else {
            TopBarCenter.Title(title = stringResource(R.string.top_bar_title))
        }
    }
}
