/*
 * Turns a raw scan-result JSON string into a page model for display, and fetches, filters and
 * styles promo buttons for an examination. parse decodes the string into ScanResult, splits its
 * verification attributes by type into image URLs and labelled product rows, and fills defaults
 * for missing fields. getPromoButtons builds a PromoButtonApiClient from Parameters, keeps enabled
 * buttons in their order, and maps each one through toPromoButton, which picks a palette colour
 * and a translation. trackPromoButtonFeedback uses the same Parameters to post feedback, and no
 * state is kept between calls.
 */
package com.ralvovex.valigate.app.model

import android.content.Context
import android.os.Parcelable
import androidx.compose.ui.graphics.Color
import com.ralvovex.valigate.app.R
import com.ralvovex.valigate.model.api.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

object ScanResultPageController {

    private const val ATTRIBUTE_IMAGE = "image"
    private const val ATTRIBUTE_TABLE = "table"
    private const val NOT_AVAILABLE = "N/A"

    /**
     * Used by getPromoButtons when Parameters carries no palette of its own; toPromoButton indexes
     * it with the API's 1-based colour number.
     */
    internal val defaultPromoButtonsColorPalette = listOf(
        Color(0xFF66A5BE),
        Color(0xFF1E4B5C),
        Color(0xFF0084B7),
        Color(0xFF78939D),
        Color(0xFF706F6F),
        Color(0xFF336E7B),
        Color(0xFFA1B9B8),
        Color(0xFFBFBFBF),
        Color(0xFFFFAB00),
    )

    data class ScanResultPage(
        val reportKey: String?,
        val examinationReference: String?,
        val isOfflineResult: Boolean,
        val validity: ScanResult.Validity,
        val imageUrls: List<String>,
        val productInformation: List<ProductInformation>,
    ) {
        data class ProductInformation(
            val id: String,
            val data: String,
        )
    }

    @Serializable
    data class ScanResult(
        val examination: Examination? = null,
        @SerialName("report_key")
        val reportKey: String? = null,
        val validity: Validity,
        @SerialName("verification_attributes")
        val verificationAttributes: List<VerficationAttribute>? = null,
        val isOfflineResult: Boolean? = null,
    ) {
        @Serializable
        data class Examination(
            val reference: String? = null,
        )

        @Serializable
        data class Validity(
            val status: Int,
            val color: String,
            @SerialName("text_translated")
            val textTranslated: String,
            @SerialName("instruction_translated")
            val instructionTranslated: String,
            @SerialName("description_translated")
            val descriptionTranslated: String,
            @SerialName("report_required")
            val reportRequired: Boolean,
        )

        @Serializable
        data class VerficationAttribute(
            @SerialName("display_name")
            val displayName: String,
            val type: String,
            val value: JsonElement? = null,
        )
    }

    private const val VALID_UNFINISHED_STATE = 2
    private const val VALID_ORIGINAL = 200
    private const val VALID_COMPLETED_STATE = 1

    /**
     * Only statuses 1, 2 and 200 count as valid; any other value, including 0, gives false.
     */
    fun ScanResult.Validity.isValid(): Boolean {
        return (status == VALID_COMPLETED_STATE
                || status == VALID_UNFINISHED_STATE
                || status == VALID_ORIGINAL
                )
    }

    /**
     * Decoding runs on the Default dispatcher because parsing is CPU work. decodeFromString throws
     * if the text is not valid JSON for ScanResult or lacks validity, which has no default.
     */
    suspend fun parse(rawScanResult: String): ScanResultPage = withContext(Dispatchers.Default) {
        val parsed: ScanResult = json.decodeFromString(rawScanResult)

        // A primitive value yields one URL and an array yields one URL per element, while objects
        // and JSON null yield none. An array element that is not a primitive makes jsonPrimitive
        // throw. A missing attribute list gives null here, which becomes an empty list when the
        // page is built.
        val imageAttributes = parsed.verificationAttributes
            ?.filter { it.type == ATTRIBUTE_IMAGE }
            ?.flatMap { attribute ->
                when (val value = attribute.value) {
                    is JsonPrimitive -> listOf(value.content)
                    is JsonArray -> value.map { jsonElement -> jsonElement.jsonPrimitive.content }
                    else -> emptyList()
                }
            }

        // A primitive is kept unless it is blank or exactly "N/A", so "12 mg" becomes a row and
        // "N/A" drops the row. A non-empty array is joined, and an empty array, object or null
        // drops the row. Array elements are not checked against "N/A".
        val tableFields = parsed.verificationAttributes
            .orEmpty()
            .filter { it.type == ATTRIBUTE_TABLE }
            .mapNotNull { row ->
                val data: String? = when (val value = row.value) {
                    is JsonPrimitive -> value.content.let { if (it.isNotBlank() && it != NOT_AVAILABLE) it else null }
                    is JsonArray -> if (value.isNotEmpty()) {
                        // Elements are written as their content, e.g. ["a","b"] becomes a, b.
                        value.joinToString(", ") { it.jsonPrimitive.content }
                    } else null
                    else -> null
                }

                data?.let {
                    ScanResultPage.ProductInformation(
                        id = row.displayName,
                        data = data,
                    )
                }
            }

        ScanResultPage(
            reportKey = parsed.reportKey,
            examinationReference = parsed.examination?.reference,
            isOfflineResult = parsed.isOfflineResult ?: false,
            validity = parsed.validity,
            imageUrls = imageAttributes.orEmpty(),
            productInformation = tableFields,
        )
    }

    /**
     * Buttons built by toPromoButton always set every field; a null versionId makes
     * trackPromoButtonFeedback fail.
     */
    data class PromoButton(
        val id: Int = 0,
        val versionId: Int? = null,
        val examinationReference: String = "",
        val text: String?,
        val link: String,
        val imageUrl: String,
        val backgroundColor: Color,
        val isLarge: Boolean,
    )

    private fun promoButtonApiClient(
        parameters: Parameters,
    ): PromoButtonApiClient {
        return PromoButtonApiClient(parameters.promoExaminationApiUrl, parameters.promoFeedbackApiUrl)
    }

    /**
     * Disabled buttons are removed first, the rest are sorted ascending by order, and buttons
     * without a usable translation are dropped.
     */
    suspend fun getPromoButtons(
        context: Context,
        examinationReference: String,
        parameters: Parameters,
    ): List<PromoButton> {
        return promoButtonApiClient(parameters)
            .getPromoButtons(examinationReference)
            .filter { it.enabled }
            .sortedBy { it.order }
            .mapNotNull {
                toPromoButton(
                    it,
                    context,
                    examinationReference,
                    parameters.promoAssetsBaseUrl,
                    parameters.promoButtonsColorPalette ?: defaultPromoButtonsColorPalette,
                )
            }
    }

    private fun toPromoButton(
        promoButtonApi: PromoButtonApiClient.PromoButtonApi,
        context: Context,
        examinationReference: String,
        baseUrl: String,
        colorPalette: List<Color>,
    ): PromoButton? {
        // The API colour is 1-based and clamped into range. With the 9-colour default palette,
        // colour 1 gives index 0, while colour 0 gives index 0 and colour 12 gives index 8. An
        // empty palette makes coerceIn throw, because its range 0..-1 is empty.
        val backgroundColor = colorPalette[(promoButtonApi.color - 1).coerceIn(colorPalette.indices)]
        // Looks up the translation keyed by the app's language string resource and falls back to
        // "en". If neither exists, the result is null and the button is dropped.
        val translation = promoButtonApi.translations[context.getString(R.string.net_language)]
            ?: promoButtonApi.translations["en"]

        // linkDescription and link come from the translation, which is the receiver of run.
        return translation?.run {
            val iconUrl = getIconUrl(baseUrl, promoButtonApi.icon)
            PromoButton(
                promoButtonApi.id,
                promoButtonApi.versionId,
                examinationReference,
                linkDescription,
                link,
                iconUrl,
                backgroundColor,
                promoButtonApi.large,
            )
        }
    }

    fun getIconUrl(promoAssetsBaseUrl: String, iconUrl: String): String {
        // The regex is unanchored, so any URL containing "http" or "HTTP" anywhere counts as
        // complete. Mixed case such as "Http" does not match.
        fun isIconUrlComplete(iconUrl: String) = "http(s)?|HTTP(S)?".toRegex().containsMatchIn(iconUrl)

        return when {
            isIconUrlComplete(iconUrl).not() -> "${promoAssetsBaseUrl.removeSuffix("/")}/${iconUrl.removePrefix("/")}"
            else -> iconUrl
        }
    }

    suspend fun trackPromoButtonFeedback(
        parameters: Parameters,
        examinationReference: String,
        id: Int,
        versionId: Int?,
    ) {
        // checkNotNull throws IllegalStateException with this message before any request is made
        // when versionId is null.
        promoButtonApiClient(parameters)
            .postFeedback(examinationReference, id, checkNotNull(versionId) { "promo version is not set" })
    }

    /**
     * Parcelize lets these settings travel in a Bundle, and scanResult holds the raw string that
     * is later passed to parse.
     */
    @Parcelize
    data class Parameters(
        val promoExaminationApiUrl: String,
        val promoFeedbackApiUrl: String?,
        val promoAssetsBaseUrl: String,
        val shouldOpenInfoSection: Boolean,
        val isPromoButtonsHeaderVisible: Boolean,
        val rawPromoButtonsColorPalette: List<Int>? = null,
        val reportKey: String?,
        val scanResult: String,
    ) : Parcelable {
        /**
         * Turns the raw ARGB ints into Colors again on every read. A null value means callers fall
         * back to the default palette.
         */
        val promoButtonsColorPalette: List<Color>?
            get() = rawPromoButtonsColorPalette?.map { Color(it) }
    }
}
