/*
 * Translates exceptions thrown during API calls into ApiError values, sorting each into server,
 * client or connection failures. Where an exception carries no message, a fixed fallback text
 * stands in, so the result always has one.
 */
package com.ralvovex.valigate.model.api

import com.ralvovex.valigate.model.valigate.ValigateReader

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException

import java.io.IOException
import java.io.InterruptedIOException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException

import kotlinx.coroutines.TimeoutCancellationException

object ApiErrors {
    /**
     * The when takes the first matching branch, so subclasses such as UnknownHostException and
     * InterruptedIOException must stay above the IOException branch or they would get its generic
     * message; anything unmatched counts as a CLIENT error.
     */
    fun fromException(e: Exception): ApiError {
        return when(e) {
            is ApiException -> ApiError(ApiError.Reason.SERVER, e.message)
            is ValigateReader.ValigateReaderException -> ApiError(ApiError.Reason.CLIENT, e.message)
            is UnresolvedAddressException -> ApiError(ApiError.Reason.CONNECTION, e.message ?: GENERIC_UNRESOLVABLE)
            is TimeoutCancellationException -> ApiError(ApiError.Reason.CONNECTION, e.message ?: GENERIC_TIMEOUT)
            is UnknownHostException -> ApiError(ApiError.Reason.CONNECTION, e.message ?: GENERIC_UNRESOLVABLE)
            is InterruptedIOException -> ApiError(ApiError.Reason.CONNECTION, e.message ?: GENERIC_INTERRUPT)
            is HttpRequestTimeoutException -> ApiError(ApiError.Reason.CONNECTION, e.message ?: GENERIC_TIMEOUT)
            is ConnectTimeoutException -> ApiError(ApiError.Reason.CONNECTION, e.message ?: GENERIC_TIMEOUT)
            is IOException -> ApiError(ApiError.Reason.CONNECTION, e.message ?: "there was an io problem")
            else -> ApiError(ApiError.Reason.CLIENT, e.message ?: GENERIC_ERROR)
        }
    }

    /**
     * Fallback messages, used only when the exception's own message is null.
     */
    private const val GENERIC_ERROR = "an error occurred"
    private const val GENERIC_TIMEOUT = "connection timed out"
    private const val GENERIC_INTERRUPT = "IO was interrupted"
    private const val GENERIC_UNRESOLVABLE = "could not resolve host"
}
