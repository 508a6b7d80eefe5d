package com.ralvovex.valigate.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.ralvovex.valigate.R

/**
 * Each property is initialized once with the object, so every caller shares the same lambda
 * instance.
 */
object TopBarSingletons {

    /**
     * Row-scoped, so it fits an actions slot like overflowAction.
     */
    internal val noActions: @Composable (RowScope.() -> Unit) =
        TopBarNoActions

    /* Back arrow icon (AutoMirrored ArrowBack) */
    internal val backArrowIcon: @Composable (() -> Unit) =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }

    /* Title center; back navigation */
    internal val titleWithBack: @Composable (() -> Unit) = {
        TopBar(
            center = TopBarCenter.Title("ValiGate"),
            navigation = TopBarNavigation.Back { }
        )
    }

    /* Overflow (MoreVert) icon */
    internal val overflowIcon: @Composable (() -> Unit) =
        { Icon(Icons.Default.MoreVert, contentDescription = null) }

    /**
     * Actions slot for titleWithInfoAndOverflow; reuses overflowIcon as the button content, and
     * the click handler does nothing.
     */
    internal val overflowAction: @Composable (RowScope.() -> Unit) = {
        IconButton(onClick = {}, content = overflowIcon)
    }

    /* Title center; "Info" text navigation with overflow action */
    internal val titleWithInfoAndOverflow: @Composable (() -> Unit) = {
        TopBar(
            center = TopBarCenter.Title("ValiGate"),
            navigation = TopBarNavigation.Text(
                text = "Info",
                onClick = {}
            ),
            actions = overflowAction
        )
    }

    /* Logo center; "Info" text navigation */
    internal val logoWithInfo: @Composable (() -> Unit) =
        {
            TopBar(
                center = TopBarCenter.Logo(R.drawable.logo_topbar),
                navigation = TopBarNavigation.Text("Info", { })
            )
        }

    /**
     * Logo center with back navigation and no actions; the back click handler is empty.
     */
    internal val logoWithBack: @Composable (() -> Unit) =
        {
            TopBar(
                center = TopBarCenter.Logo(R.drawable.logo_topbar),
                navigation = TopBarNavigation.Back({})
            )
        }
}
