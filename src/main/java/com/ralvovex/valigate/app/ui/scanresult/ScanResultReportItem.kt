package com.ralvovex.valigate.app.ui.scanresult

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ralvovex.valigate.app.R

internal class ScanResultReportItem(
    private val state: ScanResultViewModel.State,
    private val onClickDismissReportPopup: () -> Unit,
    private val onReportInputChange: (ScanResultViewModel.ReportInput) -> Unit,
    private val onClickSendReport: () -> Unit,
    private val onClickTakePhoto: () -> Unit
) {

    @Composable
    operator fun LazyGridItemScope.invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title and its spacing appear only for ResponseLoaded; other Reportable states
            // show the form alone.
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
            // This cast throws unless state is Reportable, so callers must pass only reportable
            // states.
            ReportForm(
                reportInput = (state as ScanResultViewModel.State.Reportable).reportInput,
                onReportInputChange = onReportInputChange,
                onClickSendReport = onClickSendReport,
                onClickTakePhoto = onClickTakePhoto
            )
        }
        val reportState = (state as ScanResultViewModel.State.Reportable).reportState
        // The dialogs sit outside the Column and draw over the grid. Any report state other than
        // Sending, Error or Success shows no dialog.
        if (reportState == ScanResultViewModel.ReportState.Sending) {
            // The dismiss request is empty, so back presses and taps outside do not close the
            // dialog while the report is sending.
            Dialog(onDismissRequest = {}) {
                ReportProgressDialogContent(onClickDismissReportPopup = onClickDismissReportPopup).invoke()
            }
        } else if (reportState is ScanResultViewModel.ReportState.Error) {
            // Back presses and taps outside call the same dismiss callback that is passed to the
            // popup content.
            Dialog(onDismissRequest = onClickDismissReportPopup) {
                ReportSendErrorDialogContent(onClickDismissReportPopup = onClickDismissReportPopup).invoke()
            }
        } else if (reportState == ScanResultViewModel.ReportState.Success) {
            Dialog(onDismissRequest = onClickDismissReportPopup) {
                ReportSendSuccessDialogContent(onClickDismissReportPopup = onClickDismissReportPopup).invoke()
            }
        }
    }

}
