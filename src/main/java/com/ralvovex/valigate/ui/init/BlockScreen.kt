/*
 * Builds a shared Compose layout for block screens: a Scaffold with the common top bar, and a
 * padded, centered column that takes caller content. It also provides a centered headline text for
 * that content.
 */
package com.ralvovex.valigate.ui.init

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralvovex.valigate.ui.common.TopBar
import com.ralvovex.valigate.ui.common.topBarCenter

@Composable
fun BlockScreenScaffold(content: @Composable ColumnScope.() -> Unit) {
    // The Scaffold's innerPadding is applied before the fixed 32dp padding, so the content stays
    // clear of the top bar.
    Scaffold(topBar = {
        // Top bar of the block screen.
        TopBar(center = topBarCenter())
    }) { innerPadding ->
        Box(
            modifier = Modifier
                .padding(innerPadding)
                .padding(vertical = 32.dp, horizontal = 32.dp)
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The Box centers the column as a whole, while Top arrangement stacks the children
            // from the column's top and centers each one horizontally.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The content runs in ColumnScope, so callers can use column modifiers such as
                // weight or align.
                content()
            }
        }
    }
}

@Composable
fun BlockScreenHeaderText(text: String) {
    // TextAlign.Center keeps the lines centered when long headline text wraps.
    Text(
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineSmall,
        text = text
    )
}
