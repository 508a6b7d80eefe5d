/*
 * Renders the promo-button error content inside a lazy grid item and wires its click to the retry
 * callback. invoke requires a ResponseLoaded state whose promo buttons state is Error; any other
 * state makes a cast throw ClassCastException.
 */
package com.ralvovex.valigate.app.ui.scanresult

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class PromoButtonsErrorItem(
    private val state: ScanResultViewModel.State,
    private val onClickRetryLoadingPromoButtons: () -> Unit
) {

    @Composable
    operator fun LazyGridItemScope.invoke() {
        state as ScanResultViewModel.State.ResponseLoaded
        PromoButtonsErrorContent(
            error = (state.promoButtonsState as ScanResultViewModel.State.ResponseLoaded.PromoButtonsState.Error).error,
            onClick = onClickRetryLoadingPromoButtons
        )
    }

}
