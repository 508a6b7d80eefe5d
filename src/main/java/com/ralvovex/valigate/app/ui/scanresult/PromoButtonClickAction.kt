/*
 * Wraps one promo button with its click callback as a no-argument function, so invoking it passes
 * that stored button to the callback.
 */
package com.ralvovex.valigate.app.ui.scanresult

import com.ralvovex.valigate.app.model.ScanResultPageController

internal class PromoButtonClickAction(
    private val onClickPromoButton: (ScanResultPageController.PromoButton) -> Unit,
    private val promoButton: ScanResultPageController.PromoButton
) : () -> Unit {
    override fun invoke() {
        onClickPromoButton(promoButton)
    }
}
