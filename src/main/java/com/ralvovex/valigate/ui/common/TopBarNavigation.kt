/*
 * Top bar navigation: a text label or a back action, each with a required click handler.
 */
package com.ralvovex.valigate.ui.common

sealed class TopBarNavigation {
    abstract val onClick: () -> Unit

    data class Text(val text: String, override val onClick: () -> Unit) : TopBarNavigation()
    data class Back(override val onClick: () -> Unit) : TopBarNavigation()
}
