package com.ralvovex.valigate.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * The host's styling for the SDK's screens; until [theme] is called they use Material3's defaults.
 */
object Theme {
    internal var colorScheme: ColorScheme? = null
        private set
    internal var typography: Typography? = null
        private set
    internal var shapes: Shapes? = null
        private set

    /**
     * Sets the colours, typography and shapes every SDK screen is drawn with.
     */
    fun theme(colorScheme: ColorScheme, typography: Typography, shapes: Shapes) {
        this.colorScheme = colorScheme
        this.typography = typography
        this.shapes = shapes
    }
}

/**
 * Applies what [Theme] holds to [content], read through [MaterialTheme].
 */
@Composable
fun CoreTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = Theme.colorScheme ?: lightColorScheme(),
        typography = Theme.typography ?: Typography(),
        shapes = Theme.shapes ?: Shapes(),
        content = content,
    )
}
