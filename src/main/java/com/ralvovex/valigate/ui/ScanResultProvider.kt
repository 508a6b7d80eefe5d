/*
 * Lets a host register one ScanResultProvider, kept in a companion field that only setProvider can
 * write and that stays null until set. The provider builds the Fragment that shows a scan result
 * and the Fragment for a report form.
 */
package com.ralvovex.valigate.ui

import androidx.compose.ui.graphics.Color
import androidx.fragment.app.Fragment

public interface ScanResultProvider {

    public companion object {

        internal var scanResultProvider: ScanResultProvider? = null
            private set

        /**
         * Sets the ScanResultProvider, that Valigate uses to display result.
         */
        public fun setProvider(provider: ScanResultProvider) {
            scanResultProvider = provider
        }
    }

    public fun scanResult(
        config: ResultConfig,
        reportKey: String?,
        rawResponse: String
    ): Fragment

    public fun reportForm(): Fragment

    /**
     * Settings passed into scanResult; the feedback URL and the button color palette may be null.
     */
    public data class ResultConfig(
        val promoExaminationApiUrl: String,
        val promoFeedbackApiUrl: String?,
        val promoAssetsBaseUrl: String,
        val shouldOpenInfoSection: Boolean,
        val isPromoButtonsHeaderVisible: Boolean,
        val promoButtonsColorPalette: List<Color>?
    )
}
