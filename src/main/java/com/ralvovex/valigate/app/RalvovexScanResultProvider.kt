/*
 * Supplies the scanner UI with its result screens: both the scan-result view and the report form
 * are built as ScanResultFragment instances, with config, report key and raw response passed
 * through unchanged.
 */
package com.ralvovex.valigate.app

import androidx.fragment.app.Fragment

import com.ralvovex.valigate.app.ui.scanresult.ScanResultFragment
import com.ralvovex.valigate.ui.ScanResultProvider

object RalvovexScanResultProvider : ScanResultProvider {
    override fun scanResult(config: ScanResultProvider.ResultConfig, reportKey: String?, rawResponse: String): Fragment {
        return ScanResultFragment.newInstance(config, reportKey, rawResponse)
    }

    override fun reportForm(): Fragment {
        return ScanResultFragment.newReportFormInstance()
    }
}
