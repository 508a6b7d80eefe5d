package com.ralvovex.valigate.app.ui.help

import androidx.compose.runtime.Composable
import com.ralvovex.valigate.ui.HelpProvider

/**
 * Passes show and onClose straight through to HelpScreen.
 */
object StoreAppHelpProvider : HelpProvider {
    @Composable
    override fun Content(show: Boolean, onClose: () -> Unit) {
        HelpScreen(show, onClose)
    }
}
