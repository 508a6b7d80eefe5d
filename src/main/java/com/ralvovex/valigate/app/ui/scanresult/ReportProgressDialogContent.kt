/*
 * Dialog body shown while a report is sending; its cancel action calls the dismiss callback it was
 * built with.
 */
package com.ralvovex.valigate.app.ui.scanresult

import androidx.compose.runtime.Composable
import com.ralvovex.valigate.ui.report.ReportProgressPopupContent

internal class ReportProgressDialogContent(
    private val onClickDismissReportPopup: () -> Unit
) {


    @Composable
    operator fun invoke() {
        ReportProgressPopupContent(onClickCancel = onClickDismissReportPopup)
    }

}
