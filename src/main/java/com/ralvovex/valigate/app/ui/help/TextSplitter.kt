/*
 * Turns a string resource into display text, optionally broken over two lines. splitText resolves
 * and measures the string during composition, then chooses by strategy: leave it as is, always
 * split it, or split only when it is too wide for maxWidth. Both splitting paths call
 * splitInTheMiddle, which inserts a single newline at the space or hyphen nearest the midpoint.
 * Logging runs only when isDebug is set.
 */
package com.ralvovex.valigate.app.ui.help

import android.annotation.SuppressLint
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import timber.log.Timber
import kotlin.math.abs

object TextSplitter {
    enum class SplitStrategy {
        NO_SPLIT,
        ALWAYS_IN_MIDDLE,
        SPLIT_IF_NEEDED
    }

    @SuppressLint("DesignVariablesUsage")
    @Composable
    fun splitText(
        @StringRes textId: Int,
        style: TextStyle,
        splitStrategy: SplitStrategy,
        maxWidth: Int,
        isDebug: Boolean,
    ): String {
        val textMeasurer = rememberTextMeasurer()
        var localText = stringResource(id = textId)
        if(isDebug) Timber.d("=====================================")
        if(isDebug) Timber.d("Splitting text: $localText with strategy: $splitStrategy")
        when(splitStrategy) {
            SplitStrategy.NO_SPLIT -> {
                // do nothing
            }
            SplitStrategy.ALWAYS_IN_MIDDLE -> {
                localText = localText.splitInTheMiddle(isDebug)
            }
            SplitStrategy.SPLIT_IF_NEEDED -> {
                // Adds 16dp per side; at density 2 that is 64px on top of the measured text width.
                val horizontalPadding = with(LocalDensity.current) {
                    16.dp.toPx()
                }*2
                val textWidth = textMeasurer.measure(localText, style).size.width
                // Text whose padded width exactly equals maxWidth stays on one line.
                if(horizontalPadding + textWidth > maxWidth) {
                    localText = localText.splitInTheMiddle(isDebug)
                }
            }
        }
        return localText
    }

    // Breaks the text at the space or hyphen closest to its middle
    fun String.splitInTheMiddle(isDebug: Boolean): String {
        if(isDebug) Timber.d("Splitting text: '$this'")
        val newText = this.trim()
        if(newText.isNotEmpty()) {
            // Returns on the first character found, so this only checks that some space or hyphen
            // exists.
            for(char in " -") {
                if(newText.contains(char)) {
                    // Positions come from the untrimmed receiver; e.g. 'ab cd ef' has middle 4,
                    // separators at 2 and 5 with deltas 2 and 1, so it breaks after index 5.
                    val middle = length / 2
                    if(isDebug) Timber.d("midpoint: $middle, '$newText'")
                    val spaceIndices = mapIndexedNotNull { index, c -> if(" -".contains(c)) index else null }
                    val spaceDeltas = spaceIndices.map { abs(middle - it) }
                    if(isDebug) Timber.d("spaces: $spaceIndices deltas: $spaceDeltas, '$newText'")
                    // On a tie indexOf picks the earlier separator.
                    val bestDelta = spaceDeltas.min()
                    val bestDeltaIndex = spaceDeltas.indexOf(bestDelta)
                    val breakIndex = spaceIndices[bestDeltaIndex]
                    if(isDebug) Timber.d("best delta: $bestDelta best delta index: $bestDeltaIndex, break index: $breakIndex, '$newText'")
                    // A hyphen stays at the end of the first line; a space is trimmed away.
                    return substring(0, breakIndex+1).trim() + "\n" + substring(breakIndex+1, length).trim()
                }
            }
        }
        if(isDebug) Timber.d("no spaces detected, returning original, '$newText'")
        // Blank or separator-free text is returned untrimmed.
        return this
    }
}
