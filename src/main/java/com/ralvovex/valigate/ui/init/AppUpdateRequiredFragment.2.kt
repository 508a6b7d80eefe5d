package com.ralvovex.valigate.ui.init

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ralvovex.valigate.R

/** Label of the update button. */
private val lambda1: @Composable RowScope.() -> Unit =
    {
        Text(stringResource(R.string.app_update_required_action_update))
    }
