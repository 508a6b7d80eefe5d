/*
 * Renders the scan screen as a Compose Scaffold whose body, top bar and dialogs are all chosen
 * from a ScanViewModel.State and an AppBarState passed in by the caller. ScanScreen picks the
 * body: the camera scanner, help content or a no-internet message. It then hands the same state to
 * Popup, which overlays a dialog for each Popup subtype. The private TopBar maps both states to a
 * title, a navigation action and trailing actions. Every user action leaves through the callback
 * lambdas, and the only state kept here is whether the overflow menu is open.
 */
package com.ralvovex.valigate.ui.scan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.ralvovex.valigate.R
import com.ralvovex.valigate.ui.HelpProvider
import com.ralvovex.valigate.ui.common.TopBar
import com.ralvovex.valigate.ui.common.TopBarCenter
import com.ralvovex.valigate.ui.common.TopBarNavigation
import com.ralvovex.valigate.ui.common.topBarCenter
import com.ralvovex.valigate.ui.scan.ScanViewModel.AppBarState
import com.ralvovex.valigate.ui.scan.ScanViewModel.State.Popup.CustomerSpecificReaction
import com.ralvovex.valigate.ui.scan.ScanViewModel.State.Popup.DebugPopup
import com.ralvovex.valigate.ui.scan.ScanViewModel.State.Popup.NoValigateLabel
import com.ralvovex.valigate.ui.scan.ScanViewModel.State.Popup.PhoneNotConfigured
import com.ralvovex.valigate.ui.scan.ScanViewModel.State.Popup.ProcessingFailed
import com.ralvovex.valigate.ui.scan.ScanViewModel.State.Popup.Timeout
import com.ralvovex.valigate.ui.scan.ScanViewModel.State.Popup.VerificationError
import com.ralvovex.valigate.ui.scan.ScanViewModel.State.Popup.VerificationProcessing
import com.ralvovex.valigate.ui.theme.CoreTheme

/**
 * Stateless entry point: the caller owns both states and reacts to the callbacks.
 * scannerController may be null, in which case no scanner is composed in any state; the previews
 * use this.
 */
@Composable
fun ScanScreen(
    scannerController: ScannerController?,
    state: ScanViewModel.State,
    appBarState: ScanViewModel.AppBarState,
    onDismissPopup: () -> Unit,
    onClickClose: () -> Unit,
    onClickTutorial: () -> Unit,
    onClickReport: () -> Unit,
    onClickInfo: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopBar(appBarState, state, onDismissPopup, onClickClose, onClickTutorial, onClickReport, onClickInfo)
        },
        containerColor = when (state) {
            // Only the no-internet state gets an opaque themed background. Every other state uses
            // a transparent container, so the Scaffold paints nothing of its own behind the
            // scanner or help content.
            ScanViewModel.State.ErrorNoInternet -> MaterialTheme.colorScheme.background
            else -> Color.Transparent
        },
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize(), Alignment.Center) {
            // The scanner stays composed while a Popup state is active, so dialogs appear over it.
            // It is removed only for no-internet, for help, or when no controller was given.
            if (state != ScanViewModel.State.ErrorNoInternet && state !is ScanViewModel.State.Help && scannerController != null) {
                Scanner(scannerController)
            }
            if (state is ScanViewModel.State.Help) {
                // helpProvider is nullable. If it is unset, the help state shows an empty box
                // under the top bar. Closing help reuses the popup-dismiss callback, so the caller
                // leaves help the same way it leaves a dialog.
                HelpProvider.helpProvider?.Content(
                    isModal = state.isModal,
                    onClose = onDismissPopup,
                )
            }
            // This check and the scanner check are mutually exclusive on ErrorNoInternet, so the
            // message never sits over a scanner.
            if (state == ScanViewModel.State.ErrorNoInternet) {
                Text(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 32.dp),
                    text = stringResource(R.string.no_internet_title),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            // Called on every recomposition. It draws nothing unless the state is a Popup, which
            // lets it sit last in the Box without a guard here.
            Popup(state, onDismissPopup, onClickReport, onClickTutorial)
        }
    }
}

/**
 * Maps each Popup subtype to its own Dialog and content. Most dialogs pass onDismissPopup as the
 * dismiss request, so a back press or an outside tap behaves like the dialog's own close button.
 */
@Composable
private fun Popup(
    state: ScanViewModel.State,
    onDismissPopup: () -> Unit,
    onClickReport: () -> Unit,
    onClickTutorial: () -> Unit,
) {
    if (state is ScanViewModel.State.Popup) {
        when (state) {
            // Object subtypes are matched by equality, while data-carrying ones
            // (CustomerSpecificReaction, VerificationError, DebugPopup) are matched with is.
            NoValigateLabel -> Dialog(onDismissRequest = onDismissPopup) {
                NotValigateLabelPopupContent(onClickReport, onDismissPopup)
            }
            is CustomerSpecificReaction -> Dialog(onDismissRequest = onDismissPopup) {
                CustomerSpecificReactionPopupContent(onClickReport, onDismissPopup)
            }
            Timeout -> Dialog(onDismissRequest = onDismissPopup) {
                TimeoutPopupContent(onClickTutorial, onClickReport, onDismissPopup)
            }
            PhoneNotConfigured -> Dialog(onDismissRequest = onDismissPopup) {
                PhoneNotConfiguredPopupContent(onDismissPopup)
            }
            ProcessingFailed -> Dialog(onDismissRequest = onDismissPopup) {
                ProcessingFailedPopupContent(onClickReport, onDismissPopup)
            }
            // An empty dismiss request means back presses and outside taps do nothing while
            // verification runs. Only the content's own call to onDismissPopup can close this
            // dialog.
            VerificationProcessing -> Dialog(onDismissRequest = {}) {
                ScanVerificationProcessingPopupContent(onDismissPopup)
            }
            is VerificationError -> Dialog(onDismissRequest = onDismissPopup) {
                // The smart cast from the is check gives access to state.error; the same applies
                // to location and verificationData below.
                ScanVerificationErrorPopupContent(error = state.error, onClickDismiss = onDismissPopup)
            }
            is DebugPopup -> Dialog(onDismissRequest = onDismissPopup) {
                ScanDebugPopupContent(
                    location = state.location,
                    verificationData = state.verificationData,
                    onClickDismiss = onDismissPopup,
                )
            }
        }
    }
}

/**
 * Overload of the common TopBar that derives its center, navigation and actions from the scan and
 * app-bar states. ScanScreen passes onDismissPopup as onClickBack.
 */
@Composable
private fun TopBar(
    appBarState: ScanViewModel.AppBarState,
    state: ScanViewModel.State,
    onClickBack: () -> Unit,
    onClickClose: () -> Unit,
    onClickTutorial: () -> Unit,
    onClickReport: () -> Unit,
    onClickInfo: () -> Unit,
) {
    // Kept local with remember, so the menu's open flag lasts only while this top bar stays in
    // composition and is not part of the view model state.
    var isOverflowVisible by remember { mutableStateOf(false) }
    // A Simple bar always shows its own title, whatever the state. A Store bar shows the help
    // title during Help and the default center otherwise.
    TopBar(
        center = when (appBarState) {
            is AppBarState.Simple -> TopBarCenter.Title(appBarState.title)
            else -> when (state) {
                is ScanViewModel.State.Help -> TopBarCenter.Title(stringResource(R.string.info_help_title))
                else -> topBarCenter()
            }
        },
        navigation = when (appBarState) {
            is AppBarState.Simple -> TopBarNavigation.Text(stringResource(R.string.top_bar_close_action), onClickClose)
            // Store navigation is a back arrow only for non-modal help. Modal help and all other
            // states get no navigation, so modal help can only be closed from its content.
            AppBarState.Store -> when (state) {
                is ScanViewModel.State.Help -> if (!state.isModal) TopBarNavigation.Back(onClickBack) else null
                else -> null
            }
        },
        actions = {
            if (state is ScanViewModel.State.Scanning) {
                // Actions exist only while scanning, so popups, help and no-internet show no menu.
                // Simple gets a single text help button; Store gets an overflow menu.
                when (appBarState) {
                    is AppBarState.Simple -> TextButton(
                        onClick = onClickTutorial,
                    ) {
                        Text(stringResource(R.string.scan_menu_label_help))
                    }
                    AppBarState.Store -> {
                        // Tapping the icon toggles the menu, so a second tap closes it as well as
                        // dismissing does.
                        IconButton(
                            onClick = {
                                isOverflowVisible = !isOverflowVisible
                            },
                        ) {
                            Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.top_bar_overflow_content_description))
                        }
                        DropdownMenu(
                            expanded = isOverflowVisible,
                            onDismissRequest = { isOverflowVisible = false },
                        ) {
                            // Each item closes the menu itself, so it does not show again when
                            // scanning returns.
                            DropdownMenuItem(
                                text = {
                                    Text(stringResource(R.string.scan_menu_label_help))
                                },
                                onClick = {
                                    onClickTutorial()
                                    isOverflowVisible = false
                                },
                            )
                            // Report and about follow the same pattern as help: fire the callback,
                            // then close the menu.
                            DropdownMenuItem(
                                text = {
                                    Text(stringResource(R.string.scan_menu_label_report))
                                },
                                onClick = {
                                    onClickReport()
                                    isOverflowVisible = false
                                },
                            )
                            DropdownMenuItem(
                                text = {
                                    Text(stringResource(R.string.scan_menu_label_about))
                                },
                                onClick = {
                                    onClickInfo()
                                    isOverflowVisible = false
                                },
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Wraps ScanScreen in the theme with no-op callbacks and a null controller, so previews never draw
 * the scanner. Store is the default bar.
 */
@Composable
private fun BasePreview(state: ScanViewModel.State, appBarState: ScanViewModel.AppBarState = ScanViewModel.AppBarState.Store) {
    CoreTheme {
        ScanScreen(
            scannerController = null,
            state = state,
            appBarState = appBarState,
            onDismissPopup = {},
            onClickClose = {},
            onClickTutorial = {},
            onClickReport = {},
            onClickInfo = {},
        )
    }
}

@Preview
@Composable
private fun ScanningPreview() {
    BasePreview(ScanViewModel.State.Scanning)
}

@Preview
@Composable
private fun SdkPreview() {
    // With Simple("SDK"), the bar shows that title, a text close action and the single help
    // button, since the state is Scanning.
    BasePreview(ScanViewModel.State.Scanning, ScanViewModel.AppBarState.Simple("SDK"))
}

@Preview
@Composable
private fun NoInternetPreview() {
    // Exercises the opaque background and the centered no-internet message with no scanner behind
    // it.
    BasePreview(ScanViewModel.State.ErrorNoInternet)
}
