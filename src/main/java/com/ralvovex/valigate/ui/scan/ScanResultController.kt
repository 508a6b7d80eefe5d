/*
 * Submits one scan report through CoreReporter and turns the outcome into a ReportResult, so
 * callers get either Success or an Error holding an ApiError reason and message instead of an
 * exception. Each call builds a fresh reporter from the fragment's context and the configuration
 * value read at that moment.
 */
package com.ralvovex.valigate.ui.scan

import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import com.ralvovex.valigate.model.CoreReporter
import com.ralvovex.valigate.model.ReportExtras
import com.ralvovex.valigate.model.api.ApiError
import com.ralvovex.valigate.model.api.ReportApiClient
import com.ralvovex.valigate.model.configuration.ConfigurationRepository
import java.io.InterruptedIOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import timber.log.Timber

class ScanResultController {
    sealed class ReportResult {
        data object Success : ReportResult()
        class Error(val error: ApiError) : ReportResult()
    }

    suspend fun report(
        fragment: Fragment,
        reportKey: String?,
        extras: ReportExtras,
        photo: Bitmap?
    ): ReportResult {
        // requireContext runs before the try block, so calling this on a fragment that is not
        // attached throws to the caller instead of becoming an Error result.
        val context = fragment.requireContext()
        val configuration =
            ConfigurationRepository.configuration.value
        val reporter = CoreReporter(context, configuration)
        // Catch clauses are tried from top to bottom and the general Exception clause is last, so
        // it only sees failures that the three specific clauses did not take.
        return try {
            reporter.report(reportKey, photo, extras)
            ReportResult.Success
        } catch (serverException: ReportApiClient.ServerException) {
            reportError(
                ApiError.Reason.SERVER,
                serverException.message ?: "A server exception occurred"
            )
        } catch (apiException: ReportApiClient.ApiException) {
            reportError(
                ApiError.Reason.CLIENT,
                apiException.message ?: "An exception occurred"
            )
        } catch (exception: InterruptedIOException) {
            // Only an interruption whose localized message is exactly "timeout" counts as a
            // connection problem; any other InterruptedIOException is reported as CLIENT.
            if (exception.localizedMessage == "timeout") {
                reportError(
                    ApiError.Reason.CONNECTION,
                    exception.message ?: "A connection exception occurred"
                )
            } else {
                reportError(
                    ApiError.Reason.CLIENT,
                    exception.message ?: "Something went wrong"
                )
            }
        } catch (exception: Exception) {
            // catch any other exception; a cancelled caller stays cancelled
            currentCoroutineContext().ensureActive()
            Timber.e(exception, "error trying to get promo buttons")
            reportError(
                ApiError.Reason.CLIENT,
                exception.message ?: "Something went wrong"
            )
        }
    }

    private fun reportError(reason: ApiError.Reason, errorText: String): ReportResult.Error =
        ReportResult.Error(ApiError(reason, errorText))
}
