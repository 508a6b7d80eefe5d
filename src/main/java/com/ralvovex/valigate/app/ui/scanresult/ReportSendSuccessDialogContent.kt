/*
 * Dialog body for a report that was sent; dismissing it calls the stored dismiss callback.
 */
package com.ralvovex.valigate.app.ui.scanresult

import androidx.compose.runtime.Composable

internal class ReportSendSuccessDialogContent(
    private val onClickDismissReportPopup: () -> Unit
) {

    @Composable
    operator fun invoke() {
        ReportSendSuccessPopupContent(onClickDismiss = onClickDismissReportPopup)
    }

}
