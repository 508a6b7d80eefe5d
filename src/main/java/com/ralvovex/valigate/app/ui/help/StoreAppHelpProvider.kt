package com.ralvovex.valigate.app.ui.help

import androidx.compose.runtime.Composable
import com.ralvovex.valigate.ui.HelpProvider

/**
 * Passes isModal and onClose straight through to HelpScreen.
 */
object StoreAppHelpProvider : HelpProvider {
    @Composable
    override fun Content(isModal: Boolean, onClose: () -> Unit) {
        HelpScreen(isModal, onClose)
    }
}
