package com.ralvovex.valigate.ui.report

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    // Shared composable lambdas for the take-picture screen: a progress spinner and a camera icon
    object TakePictureFragmentKt {
        /**
         * Without a progress value this spins indefinitely. It shares the 16dp inset and onPrimary
         * color with lambda_2, so both match in color and inset.
         */
        internal var lambda_1: @Composable () -> Unit = { CircularProgressIndicator(
            modifier = Modifier.Companion.padding(16.dp),
            color = MaterialTheme.colorScheme.onPrimary
        ) }
        /**
         * A null contentDescription keeps accessibility services from announcing the icon, so any
         * label must come from the enclosing element.
         */
        internal var lambda_2: @Composable () -> Unit = { Icon(
            imageVector = Icons.Outlined.PhotoCamera,
            contentDescription = null,
            modifier = Modifier.Companion.padding(16.dp),
            tint = MaterialTheme.colorScheme.onPrimary
        ) }
    }
}
