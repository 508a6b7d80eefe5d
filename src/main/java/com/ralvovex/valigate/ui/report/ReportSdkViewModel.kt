/*
 * Runs one report through ReportController on an IO coroutine and exposes the outcome as Compose
 * state. report() starts a two-second delay job next to the controller call and waits for both. It
 * then maps Success, Failure or a thrown exception to a ReportResult, which the screen reads from
 * reportResult.
 */
package com.ralvovex.valigate.ui.report

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvovex.valigate.ReportController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class ReportSdkViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Null until the report ends.
     */
    var reportResult by mutableStateOf<ReportResult?>(null)
        private set

    /**
     * This is set before the launch and only ever set to true, so a failed report is not retried
     * while this view model lives.
     */
    private var isReportStarted = false

    /**
     * Sends the report once: a later call, from a recreated view, leaves the report already
     * started to end.
     */
    fun report(
        scanReference: String?,
        inputFileName: String
    ) {
        if (isReportStarted) return
        isReportStarted = true
        viewModelScope.launch(Dispatchers.IO) {
            // keeps the result from showing before at least two seconds have passed
            val minimumTimeJob = launch {
                delay(2000)
            }
            // The try and catch branches both yield a ReportResult, so the state leaves null
            // whether the controller returns or throws.
            reportResult = try {
                val reportResult = ReportController.report(
                    context = getApplication(),
                    scanReference = scanReference,
                    inputFileName = inputFileName,
                )
                // The join comes after the call, so a call of three seconds adds no wait, while a
                // 500 ms call waits about 1500 ms more.
                minimumTimeJob.join()
                when (reportResult) {
                    is ReportController.Result.Success -> ReportResult(
                        status = "Success",
                        message = "Successfully Reported"
                    )
                    is ReportController.Result.Failure -> ReportResult(
                        status = "Error",
                        message = reportResult.error,
                    )
                }
            } catch (e: Exception) {
                Timber.e(e, "error reporting")
                // Errors wait out the same minimum before they show.
                minimumTimeJob.join()
                ReportResult(
                    status = "Error",
                    message = e.message ?: "Unknown error",
                )
            }
        }
    }

    data class ReportResult(
        val status: String,
        val message: String,
    )
}
