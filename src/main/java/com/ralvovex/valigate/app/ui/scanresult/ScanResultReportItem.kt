/*
 * Builds the report section of the scan result page from the view model state. ReportItem shows a
 * header only for a loaded response, then the form, and opens at most one dialog chosen by the
 * report state. ReportForm turns each edit into a full copy of the report input handed to a single
 * change callback, so the caller owns the input and must feed the updated value back for any field
 * to change.
 */
package com.ralvovex.valigate.app.ui.scanresult

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ralvovex.valigate.app.R

/**
 * The report section of the result page: its title (below a result), the form, and the dialogs of
 * a report being sent.
 */
@Composable
internal fun ReportItem(
    state: ScanResultViewModel.State,
    onClickDismissReportPopup: () -> Unit,
    onReportInputChange: (ScanResultViewModel.ReportInput) -> Unit,
    onClickSendReport: () -> Unit,
    onClickTakePhoto: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title and its spacing appear only for a loaded response; other reportable states
        // show the form directly.
        if (state is ScanResultViewModel.State.ResponseLoaded) {
            Spacer(Modifier.height(32.dp))
            Text(
                text = stringResource(R.string.scan_result_report_title),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(Modifier.height(8.dp))
        }
        // This cast requires every state passed here to be Reportable; any other state throws
        // ClassCastException.
        ReportForm(
            reportInput = (state as ScanResultViewModel.State.Reportable).reportInput,
            onReportInputChange = onReportInputChange,
            onClickSendReport = onClickSendReport,
            onClickTakePhoto = onClickTakePhoto
        )
    }
    // The dialogs sit outside the Column and depend only on reportState: Sending, Error and
    // Success each open one dialog, and any other value shows none.
    val reportState = (state as ScanResultViewModel.State.Reportable).reportState
    if (reportState == ScanResultViewModel.ReportState.Sending) {
        // An empty dismiss handler keeps the sending dialog open on back press or an outside tap;
        // only its cancel action calls the dismiss callback.
        Dialog(onDismissRequest = {}) {
            ReportProgressDialogContent(onClickDismissReportPopup = onClickDismissReportPopup).invoke()
        }
    } else if (reportState is ScanResultViewModel.ReportState.Error) {
        // The Error and Success dialogs close on back press or an outside tap, both through the
        // same dismiss callback as their buttons.
        Dialog(onDismissRequest = onClickDismissReportPopup) {
            ReportSendErrorDialogContent(onClickDismissReportPopup = onClickDismissReportPopup).invoke()
        }
    } else if (reportState == ScanResultViewModel.ReportState.Success) {
        Dialog(onDismissRequest = onClickDismissReportPopup) {
            ReportSendSuccessDialogContent(onClickDismissReportPopup = onClickDismissReportPopup).invoke()
        }
    }
}

/**
 * The report form: point of sale, contact and problem, an optional photo, and Send, which is
 * enabled once the input is valid.
 */
@Composable
private fun ReportForm(
    reportInput: ScanResultViewModel.ReportInput,
    onReportInputChange: (ScanResultViewModel.ReportInput) -> Unit,
    onClickSendReport: () -> Unit,
    onClickTakePhoto: () -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text(
            text = stringResource(R.string.scan_result_report_explanation),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each field hands over a copy of reportInput with only its own property replaced; the
        // shown text comes from reportInput, so an edit appears only after the caller passes the
        // new value back.
        OutlinedTextField(
            value = reportInput.location,
            onValueChange = { onReportInputChange(reportInput.copy(location = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.scan_result_report_location_hint)) },
            singleLine = true,
        )
        OutlinedTextField(
            value = reportInput.contact,
            onValueChange = { onReportInputChange(reportInput.copy(contact = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.scan_result_report_contact_hint)) },
            singleLine = true,
        )
        // The problem field is multi-line and starts three lines tall, unlike the two single-line
        // fields above it.
        OutlinedTextField(
            value = reportInput.problem,
            onValueChange = { onReportInputChange(reportInput.copy(problem = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.scan_result_report_problem_hint)) },
            minLines = 3,
        )
        Spacer(Modifier.height(8.dp))
        // The label depends on whether a photo is set; the button only calls onClickTakePhoto and
        // never changes reportInput itself.
        OutlinedButton(onClick = onClickTakePhoto) {
            Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
            Text(
                stringResource(
                    if (reportInput.photo == null) R.string.scan_result_report_action_add_photo
                    else R.string.scan_result_report_action_replace_photo
                ),
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        // Confirmation text shown only while a photo is set.
        if (reportInput.photo != null) {
            Text(
                text = stringResource(R.string.scan_result_report_photo_attached),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Send stays disabled until reportInput.isValid() returns true; the check runs again on
        // each recomposition with the current input.
        Button(
            onClick = onClickSendReport,
            enabled = reportInput.isValid(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.scan_result_report_action_send))
        }
        Spacer(Modifier.height(16.dp))
    }
}
