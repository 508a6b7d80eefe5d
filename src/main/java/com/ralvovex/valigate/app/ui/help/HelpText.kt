package com.ralvovex.valigate.app.ui.help

import androidx.annotation.StringRes
import com.ralvovex.valigate.app.R

internal val findCodeMessage
    /**
     * Annotated on the getter so lint can check that callers treat the value as a string resource
     * id.
     */
    @StringRes
    get() = R.string.help_animation_find_code_message_unbranded

/**
 * The texts the help animation shows: each string, how it is split over lines, and the name of the
 * text layer it fills in the animation asset.
 */
internal enum class HelpText(
    @StringRes val stringId: Int,
    val splitStrategy: TextSplitter.SplitStrategy,
    val lottieKey: String,
) {
    FIND_CODE(findCodeMessage, TextSplitter.SplitStrategy.SPLIT_IF_NEEDED, "find_code_text"),
    FOLLOW_TIPS(R.string.help_animation_follow_tips_message, TextSplitter.SplitStrategy.ALWAYS_IN_MIDDLE, "follow_tips_text"),
    ORIGINAL(R.string.help_animation_original_message, TextSplitter.SplitStrategy.SPLIT_IF_NEEDED, "original_text"),
}
