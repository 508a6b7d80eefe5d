/*
 * Turns a numeric offline scan status into a serializable result whose description and text are
 * localized strings. The Int overload finds the matching OfflineState and delegates to the enum
 * overload. The enum overload resolves that state's string resources through the Context and fills
 * the remaining fields with fixed values.
 */
package com.ralvovex.valigate.model

import android.content.Context
import androidx.annotation.StringRes
import com.ralvovex.valigate.R
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object OfflineAuthenticationResultBuilder {
    fun build(context: Context, status: Int): OfflineAuthenticationResult? {
        // Only the codes 200, 301 and 900 match an entry, so any other status returns null rather
        // than a default state.
        val offlineState = OfflineState.entries.find { it.status == status } ?: return null
        return build(context, offlineState)
    }

    /**
     * Instruction is always empty, reporting is off and the count is zero, while isOfflineResult
     * is always true.
     */
    fun build(context: Context, offlineState: OfflineState): OfflineAuthenticationResult =
        OfflineAuthenticationResult(
            OfflineAuthenticationResult.Validity(
                offlineState.status, context.getString(offlineState.descriptionRes), context.getString(offlineState.textRes),
                offlineState.color, "", false, 0
            ), true
        )

    @Serializable
    data class OfflineAuthenticationResult(
        val validity: Validity,
        val isOfflineResult: Boolean,
    ) {
        // SerialName maps the snake_case serialized keys onto these camelCase properties.
        @Serializable
        data class Validity(
            val status: Int,
            @SerialName("description_translated") val descriptionTranslated: String,
            @SerialName("text_translated") val textTranslated: String,
            val color: String,
            @SerialName("instruction_translated") val instructionTranslated: String,
            @SerialName("report_required") val reportRequired: Boolean,
            @SerialName("verification_count") val verificationCount: Int,
        )
    }

    enum class OfflineState(
        val status: Int, @StringRes val descriptionRes: Int, @StringRes val textRes: Int, val color: String,
    ) {
        VALID(200, R.string.offline_scan_result_valid_description, R.string.offline_scan_result_valid_text, "#0f9171"),
        UNSURE(301, R.string.offline_scan_result_unsure_description, R.string.offline_scan_result_unsure_text, "#000000"),
        FAKE(900, R.string.offline_scan_result_fake_description, R.string.offline_scan_result_fake_text, "#df410b"),
    }
}
