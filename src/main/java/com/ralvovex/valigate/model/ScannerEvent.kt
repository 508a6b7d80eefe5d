/*
 * Closed set of events the scanner emits, so a when over ScannerEvent can cover all four cases
 * without an else branch.
 */
package com.ralvovex.valigate.model

sealed interface ScannerEvent {
    data class InactivityEvent(val showPopup: Boolean) : ScannerEvent

    data class NonScannerQrCodeEvent(val barcodePayload: String?, val isCustomerSpecific: Boolean) : ScannerEvent

    data object ProcessingFailedEvent : ScannerEvent
    data object DeviceNotConfiguredEvent : ScannerEvent
}
