/*
 * Builds the app's Material3 look: a light colour scheme that sets its own primary, secondary and
 * error colours and keeps Material3's defaults for the rest, Material3's default text styles
 * switched to the raleway font, and shapes rounded at 8, 12 and 16 dp. ValigateTheme passes all
 * three to MaterialTheme, so composables drawn inside it read them through MaterialTheme.
 */
package com.ralvovex.valigate.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.ralvovex.valigate.app.R

/**
 * Built once from the bundled font resource and shared by every text style below; it has a single
 * Font entry, so each style draws from that one file whatever weight it asks for.
 */
private val raleway = FontFamily(Font(R.font.raleway))

/**
 * The app's colours.
 */
fun colorScheme(): ColorScheme = lightColorScheme(
    primary = Color(0xFF1565C0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3E3FD),
    onPrimaryContainer = Color(0xFF0D47A1),
    secondary = Color(0xFF2E7D32),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCEFD9),
    onSecondaryContainer = Color(0xFF1B5E20),
    error = Color(0xFFC62828),
)

/**
 * The app's typography: Material3's styles in the raleway font.
 */
val valigateTypography: Typography = Typography().run {
    // Typography() is the receiver of run, so each name on the right reads a Material3 default
    // style; copy keeps that style's size, weight, line height and spacing and swaps only the font
    // family.
    Typography(
        displayLarge = displayLarge.copy(fontFamily = raleway),
        displayMedium = displayMedium.copy(fontFamily = raleway),
        displaySmall = displaySmall.copy(fontFamily = raleway),
        headlineLarge = headlineLarge.copy(fontFamily = raleway),
        headlineMedium = headlineMedium.copy(fontFamily = raleway),
        headlineSmall = headlineSmall.copy(fontFamily = raleway),
        titleLarge = titleLarge.copy(fontFamily = raleway),
        titleMedium = titleMedium.copy(fontFamily = raleway),
        titleSmall = titleSmall.copy(fontFamily = raleway),
        bodyLarge = bodyLarge.copy(fontFamily = raleway),
        bodyMedium = bodyMedium.copy(fontFamily = raleway),
        bodySmall = bodySmall.copy(fontFamily = raleway),
        labelLarge = labelLarge.copy(fontFamily = raleway),
        labelMedium = labelMedium.copy(fontFamily = raleway),
        labelSmall = labelSmall.copy(fontFamily = raleway),
    )
}

/**
 * The app's shapes.
 */
val valigateShapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
)

/**
 * Draws [content] in the app's look.
 */
@Composable
fun ValigateTheme(content: @Composable () -> Unit) {
    // colorScheme() is called on each composition and builds a new ColorScheme each time, while
    // the typography and shapes are built once at top level.
    MaterialTheme(
        colorScheme = colorScheme(),
        typography = valigateTypography,
        shapes = valigateShapes,
        content = content,
    )
}
