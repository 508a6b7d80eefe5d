/*
 * Dialog body for a failed report send; dismissing it calls the stored dismiss callback.
 */
package com.ralvovex.valigate.app.ui.scanresult

import androidx.compose.runtime.Composable

internal class ReportSendErrorDialogContent(
    private val onClickDismissReportPopup: () -> Unit
) {

    @Composable
    operator fun invoke() {
        ReportSendErrorPopupContent(onClickDismiss = onClickDismissReportPopup)
    }

}
