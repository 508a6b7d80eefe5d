/*
 * Top bar center content: either a text title or a logo resource id.
 */
package com.ralvovex.valigate.ui.common

sealed interface TopBarCenter {
    data class Title(val title: String) : TopBarCenter
    data class Logo(val logo: Int) : TopBarCenter
}
