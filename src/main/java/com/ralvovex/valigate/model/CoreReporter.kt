package com.ralvovex.valigate.model

import android.content.Context
import android.graphics.Bitmap
import com.ralvovex.valigate.model.api.ReportApiClient
import com.ralvovex.valigate.model.configuration.ConfigurationWrapper
import com.ralvovex.valigate.model.location.Location
import com.ralvovex.valigate.model.location.LocationGetter

/**
 * Core client for the report-api.
 * It reports with a given configuration that is provided at instantiation of the object.
 */
internal class CoreReporter(
    private val context: Context,
    private val configurationWrapper: ConfigurationWrapper
) {
    /**
     * Created on first use, so a reporter that never reports never builds a client.
     */
    private val reportApiClient: ReportApiClient by lazy {
        ReportApiClient(configurationWrapper.reportApi)
    }

    private suspend fun generateNewReportKey(): String {
        // A new Authenticator is built for every generated key, so nothing is reused between
        // reports.
        val authenticator = Authenticator(context, configurationWrapper)
        val location: Location? = LocationGetter.getLocation(context)
        return authenticator.getNewReportKey(location)
    }

    /**
     * Sends a report to a Report-Api.
     * @param reportKey The string containing the reporting-key. If it's null, a new reportKey will be generated.
     *
     * @see ReportExtras
     */
    suspend fun report(
        reportKey: String?,
        exceptionBitmap: Bitmap?,
        extras: ReportExtras?,
    ) {
        // Without a key, one is requested first using the current location, which may be null.
        val validReportKey: String = reportKey ?: generateNewReportKey()

        reportApiClient.report(
            reportKey = validReportKey,
            bitmap = exceptionBitmap,
            extras = extras,
        )
    }
}
