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
