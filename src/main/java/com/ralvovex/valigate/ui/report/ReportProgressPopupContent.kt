/*
 * Shows a progress popup with a title, an indeterminate spinner and a cancel button, all inside
 * the shared PopupContainer. It keeps no state, so the caller decides what cancelling does and
 * when the popup goes away. The preview wraps it in CoreTheme with a callback that does nothing.
 */
package com.ralvovex.valigate.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ralvovex.valigate.R
import com.ralvovex.valigate.ui.common.PopupContainer
import com.ralvovex.valigate.ui.theme.CoreTheme

@Composable
fun ReportProgressPopupContent(
    onClickCancel: () -> Unit
) {
    PopupContainer {
        // IntrinsicSize.Max sizes the column to its widest child, so the button's fillMaxWidth
        // below spans that width instead of stretching to whatever the container allows.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .width(IntrinsicSize.Max),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = stringResource(R.string.scan_result_report_sending_title),
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(Modifier.height(16.dp))
            // This top padding adds to the 16dp spacer above, leaving 24dp between the title and
            // the spinner, the same as the gap below it.
            CircularProgressIndicator(modifier = Modifier.padding(top = 8.dp))
            Spacer(modifier = Modifier.height(24.dp))
            // The click is passed straight to the caller; nothing here hides the popup.
            TextButton(
                onClick = onClickCancel,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = stringResource(R.string.scan_result_report_sending_action_report_cancel)
                )
            }
        }
    }
}

@Composable
private fun ReportProgressPreview() {
    CoreTheme {
        ReportProgressPopupContent(
            onClickCancel = {}
        )
    }
}
