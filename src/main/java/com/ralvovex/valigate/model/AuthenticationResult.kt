/*
 * Represents the outcome of an authentication call: either a successful response or an error
 * pairing an ApiError with its exception.
 */
package com.ralvovex.valigate.model

import com.ralvovex.valigate.model.api.ApiError

sealed interface AuthenticationResult {
    data class Success(
        val rawResponse: String?,
        val reportKey: String?,
        val barcodePayload: String?,
    ) : AuthenticationResult {
        init {
            // A Success needs a report key or a raw response; barcodePayload alone throws
            // IllegalArgumentException.
            require((reportKey != null) || (rawResponse != null)) {
                "Either rawResponse or reportKey must be non-null"
            }
        }
    }

    data class Error(val error: ApiError, val exception: Exception) : AuthenticationResult
}
