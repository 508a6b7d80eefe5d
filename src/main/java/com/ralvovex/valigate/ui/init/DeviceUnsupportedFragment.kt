package com.ralvovex.valigate.ui.init

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralvovex.valigate.R

/** Body of the block screen shown on unsupported devices. */
private val lambda1: @Composable ColumnScope.() -> Unit =
    {
        BlockScreenHeaderText(stringResource(R.string.device_unsupported_title))
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.device_unsupported_message),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
