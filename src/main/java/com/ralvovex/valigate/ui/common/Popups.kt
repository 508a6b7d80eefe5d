/*
 * Builds the app's dialog-style popups on a rounded, tonally elevated surface. The message
 * overload wraps plain text in body style and delegates to the content-slot overload. That
 * overload lays out title, content and buttons top to bottom inside the container. Callers own the
 * button layout entirely, so both a row and a column of buttons work, as the previews show.
 */
package com.ralvovex.valigate.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.ralvovex.valigate.ui.theme.CoreTheme

/**
 * Supplies only the shape, color and elevation and adds no padding, so content must pad itself, as
 * Popup does with 24dp.
 */
@Composable
fun PopupContainer(content: @Composable () -> Unit) {
    Surface(
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 6.dp,
        content = content,
    )
}

/**
 * Overload for plain text bodies: the message is rendered as bodyMedium and passed as the content
 * slot of the other overload.
 */
@Composable
fun Popup(
    title: String,
    message: String,
    buttons: @Composable () -> Unit,
) {
    Popup(
        title = title,
        buttons = buttons,
    ) {
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Fixes the vertical rhythm inside 24dp padding: 16dp between title and content, then 24dp before
 * the buttons.
 */
@Composable
fun Popup(
    title: String,
    buttons: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    PopupContainer {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(16.dp))
            content()
            Spacer(Modifier.height(24.dp))
            // Buttons are placed exactly as given; alignment, such as an end-aligned row, is up to
            // the caller.
            buttons()
        }
    }
}

/**
 * Preview of the two-button case, laid out as an end-aligned row.
 */
@Composable
@Preview
private fun PopupPreview() {
    CoreTheme {
        Popup(
            title = "Dialog Title",
            message = "Dialog Text",
            buttons = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(
                        onClick = {},
                        content = { Text("Dismiss") },
                    )
                    TextButton(
                        onClick = {},
                        content = { Text("Confirm") },
                    )
                }
            },
        )
    }
}

/**
 * Preview of three full-width buttons stacked in a centered column instead of a row.
 */
@Composable
@Preview
private fun PopupPreviewThreeButtons() {
    CoreTheme {
        Popup(
            title = "Dialog Title",
            message = "Dialog Text",
            buttons = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    TextButton(
                        onClick = {},
                        modifier = Modifier.fillMaxWidth(),
                        content = { Text("Confirm") },
                    )
                    TextButton(
                        onClick = {},
                        modifier = Modifier.fillMaxWidth(),
                        content = { Text("Don't Confirm") },
                    )
                    TextButton(
                        onClick = {},
                        modifier = Modifier.fillMaxWidth(),
                        content = { Text("Dismiss") },
                    )
                }
            },
        )
    }
}
