/*
 * Builds two popup bodies, one for a failed report send and one for a successful one; each passes
 * localized title and message strings to Popup and adds one full-width close button whose click
 * only calls the caller's onClickDismiss, so actually hiding the popup is the caller's job.
 */
package com.ralvovex.valigate.app.ui.scanresult

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.ralvovex.valigate.app.R
import com.ralvovex.valigate.app.ui.theme.ValigateTheme
import com.ralvovex.valigate.ui.common.Popup

@Composable
fun ReportSendErrorPopupContent(onClickDismiss: () -> Unit) {
    Popup(
        title = stringResource(R.string.report_result_error_title),
        message = stringResource(R.string.report_result_error_message),
    ) {
        // The close label resource is shared with the success popup; only title and message
        // differ.
        TextButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = onClickDismiss,
        ) { Text(stringResource(R.string.report_result_action_close)) }
    }
}

@Preview
@Composable
private fun ReportErrorPreview() {
    // The dismiss lambda is empty, so tapping close in the preview does nothing.
    ValigateTheme { ReportSendErrorPopupContent {} }
}

@Composable
fun ReportSendSuccessPopupContent(onClickDismiss: () -> Unit) {
    Popup(
        title = stringResource(R.string.report_result_success_title),
        message = stringResource(R.string.report_result_success_message),
    ) {
        TextButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = onClickDismiss,
        ) { Text(stringResource(R.string.report_result_action_close)) }
    }
}

@Preview
@Composable
private fun ReportSuccessPreview() {
    // Same empty-dismiss setup as the error preview.
    ValigateTheme { ReportSendSuccessPopupContent {} }
}
