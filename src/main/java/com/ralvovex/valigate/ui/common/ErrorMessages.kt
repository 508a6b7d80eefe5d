/*
 * Maps each API error reason to its user-facing string resource; the exhaustive when forces any
 * new reason to be mapped here.
 */
package com.ralvovex.valigate.ui.common

import com.ralvovex.valigate.R
import com.ralvovex.valigate.model.api.ApiError

fun ApiError.Reason.messageRes(): Int {
    return when (this) {
        ApiError.Reason.CLIENT -> R.string.error_reason_message_client
        ApiError.Reason.CONNECTION -> R.string.error_reason_message_connection
        ApiError.Reason.SERVER -> R.string.error_reason_message_server
    }
}
