/*
 * Builds the JSON string used when a scan's result is unknown: a placeholder result with status 0
 * and a localized message, encoded by the shared json instance.
 */
package com.ralvovex.valigate.model

import android.content.Context

import com.ralvovex.valigate.R
import com.ralvovex.valigate.model.api.json

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

object ScanResults {
    @Serializable
    data class DummyResult(val validity: Validity, val reportKey: String? = null) {
        @Serializable
        data class Validity(val status: Int, val description_translated: String)
    }

    fun unknownScanResult(context: Context, reportKey: String?): String {
        val validity = DummyResult.Validity(
            0,
            context.getString(R.string.unknown_scan_result_message)
        )
        // The reportKey is passed through as given, so it is null in the output when the caller
        // has none.
        val dummy = DummyResult(validity, reportKey)
        return json.encodeToString(dummy)
    }
}
