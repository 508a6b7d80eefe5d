/*
 * Composable bodies for the popups the scan screen can show: timeout, unconfigured phone,
 * unrecognised label, customer-specific reaction, processing failure, verification error,
 * verification in progress and a debug result dump. They hold no state. The caller decides when
 * each popup appears and passes in the callbacks, plus an ApiError or location and verification
 * data where needed, so every click is forwarded without any handling here. All popups except the
 * in-progress one are built on the shared Popup composable, with a title, a message or custom
 * body, and a row of buttons. Each has a PreviewLightDark preview wrapped in CoreTheme, so it
 * renders in both light and dark theme.
 */
package com.ralvovex.valigate.ui.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp

import com.ralvovex.valigate.R
import com.ralvovex.valigate.model.api.ApiError
import com.ralvovex.valigate.model.location.Location
import com.ralvovex.valigate.ui.common.Popup
import com.ralvovex.valigate.ui.common.PopupContainer
import com.ralvovex.valigate.ui.common.messageRes
import com.ralvovex.valigate.ui.theme.CoreTheme

/**
 * Scan timeout popup content
 *
 * @param onClickHelp On help button click
 * @param onClickReport On report issue button click
 * @param onClickDismiss On dismiss button click
 */
@Composable
fun TimeoutPopupContent(
    onClickHelp: () -> Unit,
    onClickReport: () -> Unit,
    onClickDismiss: () -> Unit,
) {
    // Title and message come from string resources, so the text follows the device locale. The
    // buttons slot receives the three-action row.
    Popup(
        title = stringResource(R.string.scan_popup_timeout_title),
        message = stringResource(R.string.scan_popup_timeout_message),
        buttons = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Every button in the row has weight(1f), so the three share the row width equally
                // and each gets one third, whatever its label length.
                TextButton(
                    modifier = Modifier.weight(1f),
                    onClick = onClickHelp,
                ) {
                    Text(stringResource(R.string.scan_popup_timeout_action_help))
                }
                TextButton(
                    modifier = Modifier.weight(1f),
                    onClick = onClickReport,
                ) {
                    Text(stringResource(R.string.scan_popup_timeout_action_report))
                }
                TextButton(
                    modifier = Modifier.weight(1f),
                    onClick = onClickDismiss,
                ) {
                    Text(stringResource(R.string.scan_popup_timeout_action_dismiss))
                }
            }
        },
    )
}

/**
 * Timeout popup preview
 */
@PreviewLightDark
@Composable
private fun TimeoutPopupPreview() = CoreTheme {
    // Empty lambdas are enough here because the preview only renders the layout and never invokes
    // a click.
    TimeoutPopupContent(
        onClickHelp = {},
        onClickReport = {},
        onClickDismiss = {},
    )
}

/**
 * Phone not configured popup content
 *
 * @param onClickDismiss On dismiss button click
 */
@Composable
fun PhoneNotConfiguredPopupContent(
    onClickDismiss: () -> Unit,
) {
    // Unlike the other popups, the single button is passed as Popup's trailing lambda rather than
    // through the named buttons parameter.
    Popup(
        title = stringResource(R.string.scan_popup_phone_not_configured_title),
        message = stringResource(R.string.scan_popup_phone_not_configured_message),
    ) {
        // With only one action, the button fills the whole width instead of taking a weighted
        // share of a row.
        TextButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = onClickDismiss,
        ) {
            Text(stringResource(R.string.scan_popup_phone_not_configured_action_dismiss))
        }
    }
}

/**
 * Phone not configured popup preview
 */
@PreviewLightDark
@Composable
private fun PhoneNotConfiguredPopupPreview() = CoreTheme {
    PhoneNotConfiguredPopupContent(
        onClickDismiss = {},
    )
}

/**
 * Not valigate label popup content
 *
 * @param onClickReport On report button click
 * @param onClickDismiss On dismiss button click
 */
@Composable
fun NotValigateLabelPopupContent(
    onClickReport: () -> Unit,
    onClickDismiss: () -> Unit,
) {
    // Same two-button layout as the processing-failed popup: report first, then dismiss, each
    // taking half the row width.
    Popup(
        title = stringResource(R.string.scan_popup_not_valigate_label_title),
        message = stringResource(R.string.scan_popup_not_valigate_label_message),
        buttons = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    modifier = Modifier.weight(1f),
                    onClick = onClickReport,
                ) {
                    Text(stringResource(R.string.scan_popup_not_valigate_label_action_report))
                }
                TextButton(
                    modifier = Modifier.weight(1f),
                    onClick = onClickDismiss,
                ) {
                    Text(stringResource(R.string.scan_popup_not_valigate_label_action_dismiss))
                }
            }
        },
    )
}

/**
 * Not valigate label popup preview
 */
@PreviewLightDark
@Composable
private fun NotValigateLabelPopupPreview() = CoreTheme {
    NotValigateLabelPopupContent(
        onClickReport = {},
        onClickDismiss = {},
    )
}

/**
 * Customer specific reaction popup content
 *
 * @param onClickReport On report button click
 * @param onClickDismiss On dismiss button click
 */
@Composable
fun CustomerSpecificReactionPopupContent(
    onClickReport: () -> Unit,
    onClickDismiss: () -> Unit,
) {
    // Uses the same weighted two-button row as the label popup, but with the order reversed.
    Popup(
        title = stringResource(R.string.scan_popup_customer_reaction_title),
        message = stringResource(R.string.scan_popup_customer_reaction_message),
        buttons = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Dismiss comes first and report second here, which is the opposite order from the
                // label and processing-failed popups.
                TextButton(
                    modifier = Modifier.weight(1f),
                    onClick = onClickDismiss,
                ) {
                    Text(stringResource(R.string.scan_popup_customer_reaction_action_dismiss))
                }
                TextButton(
                    modifier = Modifier.weight(1f),
                    onClick = onClickReport,
                ) {
                    Text(stringResource(R.string.scan_popup_customer_reaction_action_report))
                }
            }
        },
    )
}

/**
 * Customer specific reaction popup preview
 */
@PreviewLightDark
@Composable
private fun CustomerSpecificReactionPopupPreview() = CoreTheme {
    CustomerSpecificReactionPopupContent(
        onClickReport = {},
        onClickDismiss = {},
    )
}

/**
 * Processing failed popup content
 *
 * @param onClickReport On report button click
 * @param onClickDismiss On dismiss button click
 */
@Composable
fun ProcessingFailedPopupContent(
    onClickReport: () -> Unit,
    onClickDismiss: () -> Unit,
) {
    // The layout matches the label popup: report on the left, and the second button on the right,
    // each at half width.
    Popup(
        title = stringResource(R.string.scan_popup_processing_failed_title),
        message = stringResource(R.string.scan_popup_processing_failed_message),
        buttons = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    modifier = Modifier.weight(1f),
                    onClick = onClickReport,
                ) {
                    Text(stringResource(R.string.scan_popup_processing_failed_action_report))
                }
                // This button shows the retry string but calls onClickDismiss, so any retry
                // behaviour comes from whatever the caller supplies as that callback.
                TextButton(
                    modifier = Modifier.weight(1f),
                    onClick = onClickDismiss,
                ) {
                    Text(stringResource(R.string.scan_popup_processing_failed_action_retry))
                }
            }
        },
    )
}

/**
 * Processing failed popup preview
 */
@PreviewLightDark
@Composable
private fun ProcessingFailedPopupPreview() = CoreTheme {
    ProcessingFailedPopupContent(
        onClickReport = {},
        onClickDismiss = {},
    )
}

/**
 * Verification error popup content
 *
 * @param error Verification error
 * @param onClickDismiss On dismiss button click
 */
@Composable
fun ScanVerificationErrorPopupContent(
    error: ApiError,
    onClickDismiss: () -> Unit,
) {
    // No message is passed. The trailing lambda supplies a custom body instead, while the named
    // buttons slot holds the single dismiss action.
    Popup(
        title = stringResource(R.string.scan_popup_verification_error_title),
        buttons = {
            TextButton(modifier = Modifier.fillMaxWidth(), onClick = onClickDismiss) {
                // Reuses the timeout popup's dismiss string rather than a label of its own.
                Text(stringResource(R.string.scan_popup_timeout_action_dismiss))
            }
        }
    ) {
        // The body stacks three texts: a localised explanation of the error reason, a small
        // details label, and the raw error message. The texts are separated by 8 dp gaps.
        Column {
            // messageRes maps the error's reason to a string resource id, and stringResource
            // resolves it. Each reason value therefore shows its own localised sentence.
            Text(
                text = stringResource(error.reason.messageRes()),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.scan_popup_verification_error_details_label),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 5,
            )
            Spacer(Modifier.height(8.dp))
            // Shown verbatim as carried by the ApiError, with no localisation, so it is whatever
            // text the error was built with.
            Text(
                text = error.message,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Processing error popup preview
 */
@PreviewLightDark
@Composable
private fun ScanProcessingErrorPopupPreview()= CoreTheme {
    // Preview data uses CLIENT, so this preview shows that reason's message resource.
    ScanVerificationErrorPopupContent(
        error = ApiError(ApiError.Reason.CLIENT, "???????"),
        onClickDismiss = {},
    )
}

/**
 * Processing Popup Content
 *
 * @param onClickCancel On cancel button click
 */
@Composable
fun ScanVerificationProcessingPopupContent(
    onClickCancel: () -> Unit,
) {
    // Built on PopupContainer instead of Popup because this layout needs a centred spinner and no
    // message, which the title, message and buttons form does not offer.
    PopupContainer {
        // The 24 dp padding insets the content. Setting the width to IntrinsicSize.Max sizes the
        // column to its widest child, so the full-width cancel button matches the title width
        // instead of stretching to the container's maximum.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .width(IntrinsicSize.Max),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.scan_popup_verification_title),
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(16.dp))
            // The indeterminate spinner shows progress without a known percentage. The extra 8 dp
            // top padding adds to the 16 dp spacer above, giving 24 dp between the title and the
            // spinner.
            CircularProgressIndicator(modifier = Modifier.padding(top = 8.dp))
            Spacer(Modifier.height(24.dp))
            // Cancelling only calls onClickCancel. Stopping the running verification is up to the
            // caller.
            TextButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = onClickCancel,
            ) {
                Text(stringResource(R.string.scan_popup_verification_action_cancel))
            }
        }
    }
}

/**
 * Processing Popup Preview
 */
@PreviewLightDark
@Composable
private fun ScanVerificationProcessingPopupPreview() = CoreTheme {
    ScanVerificationProcessingPopupContent(
        onClickCancel = {},
    )
}

/**
 * Debug popup content
 *
 * @param location Location
 * @param verificationData Verification data
 * @param onClickDismiss On dismiss button click
 */
@Composable
fun ScanDebugPopupContent(
    location: Location?,
    verificationData: Map<String, Any>,
    onClickDismiss: () -> Unit,
) {
    // The title is a hard-coded literal, not a string resource, so it is not localised. trimIndent
    // removes the shared leading indentation of the raw string, leaving two left-aligned lines.
    Popup(
        title = "Results",
        message = """
            location: ${location}
            verificationData: ${verificationData}
            """.trimIndent(),
        buttons = {
            TextButton(modifier = Modifier.fillMaxWidth(), onClick = onClickDismiss) {
                // Also reuses the timeout popup's dismiss string.
                Text(stringResource(R.string.scan_popup_timeout_action_dismiss))
            }
        }
    )
}

/**
 * Debug popup preview
 */
@PreviewLightDark
@Composable
private fun ScanDebugPopupPreview() = CoreTheme {
    // The preview uses a zeroed location and a two-entry map, mixing a Boolean and a String, to
    // show how values of different types are printed.
    ScanDebugPopupContent(
        location = Location(0.0, 0.0, 0f),
        verificationData = mapOf("status" to true, "brand" to "ohrai"),
        onClickDismiss = {},
    )
}
