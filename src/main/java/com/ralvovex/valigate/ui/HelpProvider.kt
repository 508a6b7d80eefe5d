/*
 * Holds one process-wide HelpProvider in a companion field that only setProvider can write; it
 * stays null until set, and a later call replaces the earlier provider.
 */
package com.ralvovex.valigate.ui

import androidx.compose.runtime.Composable

public interface HelpProvider {

    public companion object {

        internal var helpProvider: HelpProvider? = null
            private set

        /**
         * Sets the HelpProvider, that Valigate uses to display help.
         */
        public fun setProvider(provider: HelpProvider) {
            helpProvider = provider
        }
    }

    @Composable
    public fun Content(
        isModal: Boolean,
        onClose: () -> Unit
    )
}
