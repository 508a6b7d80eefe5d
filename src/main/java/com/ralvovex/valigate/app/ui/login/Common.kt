/*
 * Shared Compose pieces for the login screens: spacing constants, a caption and a text field that
 * agree on where the hint shows, and top bars. Both InputCaption and InputTextField read
 * currentLabelMode. In ABOVE_TEXT_FIELD mode the caption draws the hint and the field shows it as
 * a placeholder. In IN_TEXT_FIELD mode the caption draws nothing and the field shows the hint as
 * its label. Required inputs get a colored asterisk from withRequiredAsterisk.
 */
package com.ralvovex.valigate.app.ui.login

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.ralvovex.valigate.app.R
import com.ralvovex.valigate.ui.common.TopBar
import com.ralvovex.valigate.ui.common.TopBarCenter

val horizontalPadding = PaddingValues(horizontal = 32.dp)
val verticalTopBottomPadding = 32.dp

/**
 * A compile-time choice, not state: every caption and field in the app changes together when this
 * value changes.
 */
val currentLabelMode = LabelMode.IN_TEXT_FIELD  // switch between the two modes here
val verticalSpaceBetweenItems = 16.dp

@Composable
fun InputCaption(text: String, required: Boolean = false, modifier: Modifier = Modifier) {
    // Emits nothing in IN_TEXT_FIELD mode, so screens can always place a caption above a field
    // without checking the mode themselves.
    if (currentLabelMode == LabelMode.ABOVE_TEXT_FIELD) {
        Text(
            text = if (required) text.withRequiredAsterisk() else AnnotatedString(text),
            modifier = modifier,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
fun InputTextField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    nextFocus: Boolean = true,
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    required: Boolean = false,
    isError: Boolean = false,
    singleLine: Boolean = false,
    readOnly: Boolean = false,
) {
    // Read here, during composition, because the keyboard-action lambdas below run later and need
    // the focus manager of this composition.
    val focusManager = LocalFocusManager.current
    // Built once, then shared by the label and placeholder slots.
    val hintWithAsterisk = if (required) hint.withRequiredAsterisk() else AnnotatedString(hint)
    // Exactly one of label and placeholder shows the hint, chosen by currentLabelMode.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = {
            if (currentLabelMode == LabelMode.IN_TEXT_FIELD)
                Text(text = hintWithAsterisk)
        },
        placeholder = {
            if (currentLabelMode == LabelMode.ABOVE_TEXT_FIELD)
                Text(text = hintWithAsterisk)
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = if (nextFocus) ImeAction.Next else ImeAction.Done
        ),
        keyboardActions = KeyboardActions(
            onNext = { if (nextFocus) focusManager.moveFocus(FocusDirection.Down) },
            onDone = { if (!nextFocus) focusManager.clearFocus() }
        ),
        isError = isError,
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        enabled = enabled,
        singleLine = singleLine,
        readOnly = readOnly,
    )
}

/**
 * Composable only because it reads MaterialTheme colors, so it can be called only during
 * composition. For example, "Email" becomes "Email*", with just the asterisk in the secondary
 * color.
 */
@Composable
fun String.withRequiredAsterisk(): AnnotatedString = buildAnnotatedString {
    append(this@withRequiredAsterisk)
    // The style stays open, so it covers the asterisk up to the end of the text
    pushStyle(SpanStyle(color = MaterialTheme.colorScheme.secondary))
    append("*")
}

/**
 * The app's top bar with [text] as its title.
 */
@Composable
fun AppTopBar(text: String) {
    // TopBarCenter.Title puts the text in the bar's center slot.
    TopBar(center = TopBarCenter.Title(text))
}

/**
 * The top bar of the register screen.
 */
@Composable
fun RegisterPaneTopBar() {
    // The title comes from resources, so it follows the device locale.
    AppTopBar(stringResource(R.string.register_topbar_title))
}
