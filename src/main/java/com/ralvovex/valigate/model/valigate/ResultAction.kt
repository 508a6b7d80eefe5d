/*
 * The kinds of outcome a result can lead to, one subtype each; Finished and InactivityTimeout are
 * plain classes, so equality compares identity, not fields.
 */
package com.ralvovex.valigate.model.valigate

import kotlinx.serialization.json.JsonObject

sealed interface ResultAction {
    data class SwitchProduct(val newProductIndex: Int) : ResultAction
    data object Ignored : ResultAction
    class Finished(
        val wasSuccessful: Boolean,
        val resultJsonMap: JsonObject,
        val barcodePayload: String?
    ) : ResultAction
    class InactivityTimeout(
        val withPopup: Boolean
    ) : ResultAction

    data class WrongQrCode(
        val barcodePayload: String?,
        val isCustomerSpecificReaction: Boolean
    ) : ResultAction
}
