package com.ralvovex.valigate.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * No actions: the default of [TopBar]'s actions slot.
 */
internal val TopBarNoActions: @Composable RowScope.() -> Unit = {}

/**
 * The SDK's top bar: a title or the logo in the middle, a back arrow or a text button to the
 * left, and [actions] to the right.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBar(
    center: TopBarCenter,
    navigation: TopBarNavigation? = null,
    actions: @Composable RowScope.() -> Unit = TopBarSingletons.noActions,
) {
    CenterAlignedTopAppBar(
        title = {
            when (center) {
                is TopBarCenter.Title -> Text(center.title)
                is TopBarCenter.Logo -> Image(
                    painter = painterResource(center.logo),
                    contentDescription = null,
                    modifier = Modifier.height(32.dp),
                )
            }
        },
        navigationIcon = {
            when (navigation) {
                is TopBarNavigation.Back -> IconButton(onClick = navigation.onClick, content = TopBarSingletons.backArrowIcon)
                is TopBarNavigation.Text -> TextButton(onClick = navigation.onClick) { Text(navigation.text) }
                null -> Unit
            }
        },
        actions = actions,
    )
}
