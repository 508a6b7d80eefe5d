/*
 * Fetches promo buttons for a code from the examination URL and posts feedback about a shown
 * promotion version to the optional feedback URL. Both calls append the code plus a trailing slash
 * to their base URL, send through the shared HttpClients client, and map JSON through the nested
 * serializable classes.
 */
package com.ralvovex.valigate.app.model

import com.ralvovex.valigate.model.api.HttpClients
import io.ktor.client.call.body
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class PromoButtonApiClient(
    private val examinationUrl: String,
    private val feedbackUrl: String?,
) {
    suspend fun postFeedback(code: String, promoId: Int, versionId: Int) {
        // A null feedback URL fails here, before any request is built.
        val url = feedbackUrl ?: throw IllegalStateException("feedback url is not set")
        val statement: HttpStatement = HttpClients.client.preparePost {
            contentType(ContentType.Application.Json)
            url(URLBuilder(url).appendPathSegments("$code/").build())
            setBody(PromoButtonFeedback(promoId, versionId))
        }
        val response = statement.execute()
        // Any non-2xx status throws, and the message includes the response body text.
        if (!response.status.isSuccess()) {
            throw IllegalStateException("error sending promo button feedback; url: $url HTTP ${response.status.value} ${response.status.description} message: ${response.bodyAsText()}")
        }
    }

    @Throws(ServerException::class)
    suspend fun getPromoButtons(code: String): List<PromoButtonApi> {
        val response: HttpResponse = HttpClients.client.prepareGet {
            contentType(ContentType.Application.Json)
            url(URLBuilder(examinationUrl).appendPathSegments("$code/").build())
        }.execute()
        // Only 4xx and 5xx count as errors here; a 404 throws "HTTP 404 Not Found", while other
        // codes such as 3xx go on to body decoding.
        if (response.status.value in 400..599) {
            throw ServerException("HTTP ${response.status.value} ${response.status.description}")
        }
        return response.body()
    }

    class ServerException(message: String) : Exception(message)

    @Serializable
    data class PromoButtonApi(
        val id: Int,
        @SerialName("version_id")
        val versionId: Int? = null,
        val order: Int,
        val enabled: Boolean,
        val color: Int,
        val icon: String,
        val translations: Map<String, Translation>,
        val large: Boolean,
    ) {
        @Serializable
        data class Translation(
            val link: String,
            @SerialName("link_description")
            val linkDescription: String
        )
    }

    /**
     * Request body for postFeedback, serialized with the snake_case names below.
     */
    @Serializable
    data class PromoButtonFeedback(
        @SerialName("promotion_id")
        val promoId: Int,
        @SerialName("promotion_version_id")
        val versionId: Int,
    )
}
