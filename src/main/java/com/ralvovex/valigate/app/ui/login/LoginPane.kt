/*
 * Draws a login screen from a LoginViewModel.State snapshot and holds no login data of its own.
 * Each user action goes back to the caller through a callback. Every keystroke builds a new Input
 * with copy and passes it to onInputChange, and the fields show whatever state.input holds. The
 * flag areInputsEnabled controls the two text fields, the two text links and the submit button
 * together. isInProgress shows a progress bar and a failed loginResult shows an error line, while
 * password visibility is the only state the pane keeps itself.
 */
package com.ralvovex.valigate.app.ui.login

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.ralvovex.valigate.app.R
import com.ralvovex.valigate.app.ui.theme.ValigateTheme

/**
 * The callbacks carry intent only. A caller that ignores onInputChange leaves the fields showing
 * their old text, because their values are read straight from state.input.
 */
@Composable
fun LoginPane(
    state: LoginViewModel.State,
    onInputChange: (LoginViewModel.Input) -> Unit,
    onClickSubmit: () -> Unit,
    onClickResetPassword: () -> Unit,
    onClickRegister: () -> Unit,
) {

    Scaffold(
        topBar = {
            AppTopBar(text = stringResource(id = R.string.login_topbar_title))
        }
    ) { paddingValues ->

        Column(
            modifier = Modifier.padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The bar animates in only while state.isInProgress is true, at a fixed 4.dp height
            // across the full width.
            AnimatedVisibility(
                visible = state.isInProgress,
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                )
            }
            val focusManager = LocalFocusManager.current
            Spacer(modifier = Modifier.height(verticalTopBottomPadding))
            InputCaption(
                text = stringResource(id = R.string.login_email_address_hint),
                modifier = Modifier.padding(horizontalPadding)
            )
            // Each change copies the whole current Input with only emailAddress replaced, so the
            // password already in state is carried along unchanged.
            InputTextField(
                value = state.input.emailAddress,
                onValueChange = {
                    onInputChange(state.input.copy(emailAddress = it))
                },
                hint = stringResource(id = R.string.login_email_address_hint),
                enabled = state.areInputsEnabled,
                keyboardType = KeyboardType.Email,
                singleLine = true,
                modifier = Modifier.padding(horizontalPadding)
            )
            Spacer(modifier = Modifier.height(verticalSpaceBetweenItems))
            // remember keeps this flag across recompositions, and it starts false so the password
            // is masked at first. It is not part of the ViewModel state, so it resets when this
            // composable leaves composition.
            val passwordVisibilityState = remember { mutableStateOf(false) }
            // A false flag masks the characters with PasswordVisualTransformation, and a true flag
            // shows plain text.
            val passwordVisualTransformation = if (passwordVisibilityState.value) {
                VisualTransformation.None
            } else PasswordVisualTransformation()
            // The icon shows what a tap will do: Visibility (reveal) while the password is hidden,
            // and VisibilityOff while it is shown.
            val passwordVisibilityIcon = if (passwordVisibilityState.value) {
                Icons.Filled.VisibilityOff
            } else Icons.Filled.Visibility
            InputCaption(
                text = stringResource(id = R.string.login_password_hint),
                modifier = Modifier.padding(horizontalPadding)
            )
            // Same copy pattern as the email field, replacing only password so the email in state
            // is kept.
            InputTextField(
                value = state.input.password,
                onValueChange = {
                    onInputChange(state.input.copy(password = it))
                },
                hint = stringResource(id = R.string.login_password_hint),
                enabled = state.areInputsEnabled,
                keyboardType = KeyboardType.Password,
                singleLine = true,
                visualTransformation = passwordVisualTransformation,
                trailingIcon = {
                    IconButton(
                        onClick = {
                            passwordVisibilityState.value = ! passwordVisibilityState.value
                        }
                    ) {
                        // passwordVisibilityIcon was chosen from the flag during this composition,
                        // so flipping the flag recomposes the pane with the opposite icon and
                        // transformation.
                        Icon(
                            imageVector = passwordVisibilityIcon,
                            contentDescription = null
                        )
                    }
                },
                modifier = Modifier.padding(horizontalPadding)
            )
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontalPadding),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Both links share one colour: primary while inputs are enabled, otherwise
                // onSurface at 0.38 alpha, which greys them out.
                val actionColor = if (state.areInputsEnabled) {
                    MaterialTheme.colorScheme.primary
                } else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(id = R.string.login_password_reset_hint),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = stringResource(id = R.string.login_password_reset_action),
                        modifier = Modifier
                            .clickable {
                                // The clickable modifier stays active whatever the state, so this
                                // check is what blocks the callback. While areInputsEnabled is
                                // false a tap still registers but does nothing.
                                if (state.areInputsEnabled) {
                                    onClickResetPassword()
                                }
                            },
                        color = actionColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // weight(1f) gives this spacer all the row width left over, which pushes the
                // register column to the right end of the row.
                Spacer(
                    modifier = Modifier
                        .width(16.dp)
                        .weight(1f)
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    Text(
                        text = stringResource(id = R.string.login_register_hint),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = stringResource(id = R.string.login_register_action),
                        modifier = Modifier
                            .clickable {
                                // Same guard as the reset link: onClickRegister fires only while
                                // areInputsEnabled is true.
                                if (state.areInputsEnabled) {
                                    onClickRegister()
                                }
                            },
                        color = actionColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // visible is true only for a non-null failed result. A null loginResult makes the
            // comparison null == true, which is false, and a success gives false too.
            AnimatedVisibility(
                visible = state.loginResult?.isFailure == true,
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Keeping the spacer inside the animated block makes the 16.dp gap appear and
                    // vanish together with the message.
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "Login failed",
                        modifier = Modifier.padding(horizontalPadding),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }

            // weight(1f) makes this spacer take all the height left in the column, which pushes
            // the button and the bottom spacers to the bottom of the screen.
            Spacer(
                modifier = Modifier
                    .height(verticalSpaceBetweenItems)
                    .weight(1f)
            )
            // The button is enabled only when both checks pass. For example, input that passes
            // isValid while areInputsEnabled is false still leaves it disabled, and the secondary
            // colour replaces only the container colour of the default button colours.
            Button(
                onClick = onClickSubmit,
                modifier = Modifier
                    .padding(horizontalPadding)
                    .align(Alignment.CenterHorizontally),
                enabled = state.input.isValid && state.areInputsEnabled,
                colors = ButtonDefaults.buttonColors().copy(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) {
                Text(text = "Login")
            }
            Spacer(modifier = Modifier.height(verticalTopBottomPadding))
            // Adds empty height equal to the navigation bar inset, so the button and bottom
            // padding sit above the system navigation bar.
            Spacer(
                modifier = Modifier
                    .windowInsetsBottomHeight(
                        insets = WindowInsets.navigationBars
                    )
            )
        }
    }
}

/**
 * The preview renders on a background inside a full system UI frame, which shows how the weighted
 * spacer places the button at the bottom.
 */
@Preview(
    name = "LoginPane",
    showBackground = true,
    showSystemUi = true
)
@Composable
private fun LoginPreview() {
    ValigateTheme {
        // The state has empty email and password, enabled inputs, no progress and a null result,
        // so neither the progress bar nor the error line appears. The callbacks are no-ops, so
        // typing or tapping changes nothing in the preview.
        LoginPane(
            state = LoginViewModel.State(
                input = LoginViewModel.Input(
                    emailAddress = "",
                    password = ""
                ),
                areInputsEnabled = true,
                isInProgress = false,
                loginResult = null
            ),
            onInputChange = {},
            onClickSubmit = {},
            onClickResetPassword = {},
            onClickRegister = {}
        )
    }
}
