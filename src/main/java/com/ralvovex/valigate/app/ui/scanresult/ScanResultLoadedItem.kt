/*
 * Renders the loaded scan result inside a lazy grid item by passing the fields of a ResponseLoaded
 * state to ScanResult. The state is fixed at construction, so showing a changed state needs a new
 * instance.
 */
package com.ralvovex.valigate.app.ui.scanresult

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class ScanResultLoadedItem(
    private val state: ScanResultViewModel.State,
    private val onProductInformationExpandToggle: () -> Unit
) {

    @Composable
    operator fun LazyGridItemScope.invoke() {
        // Any state other than ResponseLoaded makes this cast throw; only the expand toggle
        // callback comes from outside the state.
        state as ScanResultViewModel.State.ResponseLoaded
        ScanResult(
            isValid = state.isValid,
            validityColor = state.validityColor,
            validityText = state.validityMessage,
            productImageUrls = state.productImageUrls,
            isOfflineResult = state.isOfflineResult,
            productInformation = state.productInformation,
            isProductInformationExpanded = state.isProductInformationExpanded,
            onProductInformationExpandToggle = onProductInformationExpandToggle,
            productMessage = state.validityInstruction
        )
    }

}
