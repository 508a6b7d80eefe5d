/*
 * Posts an authentication request as JSON to a fixed URL and turns the reply into an
 * AuthenticationResult holding a report key. A 2xx reply is decoded for its report_key field and
 * keeps the raw body. A 404 is still accepted when the server sends an X-Logged-ID header, whose
 * value becomes the key. Every other status ends in an ApiException.
 */
package com.ralvovex.valigate.model.api

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class AuthenticationApiClient(private val authenticationApiUrl: String) {
    suspend fun verify(request: AuthRequest?, timeout: Duration): AuthenticationResult {
        // The timeout covers only the post call. Exceeding it throws TimeoutCancellationException,
        // which ApiErrors maps to a CONNECTION error.
        val response = withTimeout(timeout) {
            HttpClients.client.post(authenticationApiUrl) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        }
        return when {
            // a 404 still counts as a result if the server reports the logged id
            response.status.value == 404 -> {
                val id = response.headers["X-Logged-ID"]
                if (id == null) throw ApiException("verifying scan", response.status)
                else AuthenticationResult(id)
            }
            response.status.isSuccess() -> {
                val rawResult = withContext(Dispatchers.IO) {
                    response.bodyAsText()
                }
                val authResponse = json.decodeFromString(AuthResponse.serializer(), rawResult)
                AuthenticationResult(authResponse.reportKey, rawResult)
            }
            else -> throw ApiException("verifying scan", response.status)
        }
    }

    @Serializable
    data class AuthResponse(
        @SerialName("report_key")
        val reportKey: String
    )

    /**
     * rawResponse stays null on the 404 path, where no body is read.
     */
    data class AuthenticationResult(val reportKey: String, val rawResponse: String? = null)

    companion object {
        val defaultTimeout = 20.seconds
    }
}
