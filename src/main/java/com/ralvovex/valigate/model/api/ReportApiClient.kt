package com.ralvovex.valigate.model.api

import android.graphics.Bitmap
import com.ralvovex.valigate.model.ReportExtras
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * Sends a report for a key to the report endpoint and turns any non-201 response into an
 * exception.
 */
class ReportApiClient(private val reportApiUrl: String) {

    suspend fun report(
        reportKey: String,
        bitmap: Bitmap?,
        extras: ReportExtras?,
    ) {
        // A null extras leaves comment, POS and contact null. A null bitmap leaves images null;
        // otherwise images holds exactly one encoded JPEG.
        val request = ReportRequest(
            comment = extras?.comment,
            pos = extras?.pointOfSale,
            contact = extras?.contact,
            images = bitmap?.let { listOf(it.toBase64(Bitmap.CompressFormat.JPEG, 80)) },
        )
        report(reportKey, json.encodeToString(request))
    }

    /**
     * Takes an already serialized JSON body, so callers can post a body they built themselves.
     */
    suspend fun report(reportKey: String, requestBody: String) {
        coroutineScope {
            val httpResponse = HttpClients.client.post {
                contentType(ContentType.Application.Json)
                // With encodeSlash = false, a key such as "a/b" becomes two path segments instead
                // of one encoded segment.
                url(URLBuilder(reportApiUrl).appendPathSegments(reportKey, encodeSlash = false).build())
                setBody(requestBody)
            }
            val status = httpResponse.status
            val code = status.value
            // Only 201 Created counts as success, so even 200 OK throws.
            if (code != HttpStatusCode.Created.value) {
                val message = "HTTP $status"
                // Example: 404 or 503 gives ServerException, while 200 or 302 gives ApiException.
                throw if (code in 400..<600) ServerException(message) else ApiException(message)
            }
        }
    }

    /**
     * The pos property is written to JSON under the key "POS".
     */
    @Serializable
    data class ReportRequest(
        val comment: String? = null,
        @SerialName("POS") val pos: String? = null,
        val contact: String? = null,
        val images: List<String>? = null,
    )

    class ServerException(
        message: String,
    ) : Exception(message)

    class ApiException(
        message: String,
    ) : Exception(message)
}
