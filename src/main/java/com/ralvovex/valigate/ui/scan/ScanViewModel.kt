/*
 * Runs the scan screen. One `State` flow tells the UI which screen or popup to show, another flow
 * picks the app bar, and a third carries exit codes for the SDK host. Scanner events and
 * authentication callbacks come from `ScannerController`, and connectivity changes come from
 * `NetworkObserver`. Most handlers check the current state first, so an event only takes effect in
 * the state it expects. With `Valigate.settings.isSdk` set, most outcomes become
 * `ExitCodeWithArguments` events instead of popups. The UI drives the cycle by calling
 * `startObservingNetwork`, then `maybeStartPreview`, and `onResetState` to dismiss a popup or
 * result and return to scanning.
 */
package com.ralvovex.valigate.ui.scan

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvovex.valigate.Argument
import com.ralvovex.valigate.DelegateCaller.ExitCodeWithArguments
import com.ralvovex.valigate.R
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.Valigate.ScanReference
import com.ralvovex.valigate.ValigateExitCode
import com.ralvovex.valigate.model.AuthenticationResult
import com.ralvovex.valigate.model.Event
import com.ralvovex.valigate.model.OnAuthenticateListener
import com.ralvovex.valigate.model.Preferences
import com.ralvovex.valigate.model.ScanResults
import com.ralvovex.valigate.model.ScannerEvent
import com.ralvovex.valigate.model.api.ApiError
import com.ralvovex.valigate.model.configuration.ConfigurationRepository
import com.ralvovex.valigate.model.configuration.ConfigurationWrapper
import com.ralvovex.valigate.model.feedback.FeedbackController
import com.ralvovex.valigate.model.location.Location
import com.ralvovex.valigate.model.network.NetworkObserver
import com.ralvovex.valigate.ui.HelpProvider
import com.ralvovex.valigate.ui.ScanResultProvider.ResultConfig
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ScanViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * Exactly one of these is current in `_state`. `onResetState` only resumes scanning from a
     * `Popup`, `VerificationSuccess` or `Help`, never from `Scanning` or `ErrorNoInternet`.
     */
    sealed interface State {
        data object Scanning : State

        /**
         * `isModal` is true only when `maybeStartPreview` shows help on first use, and false when
         * the user opens it through `showHelp`.
         */
        data class Help(
            val isModal: Boolean
        ) : State

        sealed interface Popup : State {
            data object PhoneNotConfigured : Popup
            data object Timeout : Popup
            data object ProcessingFailed : Popup
            data class CustomerSpecificReaction(val qrCode: String?) : Popup
            data object NoValigateLabel : Popup
            data object VerificationProcessing : Popup
            data class VerificationError(val error: ApiError) : Popup
            data class DebugPopup(val location: Location?, val verificationData: Map<String, Any>): Popup
        }

        /**
         * Set only outside SDK mode. The network callback leaves this state by itself once
         * connectivity returns.
         */
        data object ErrorNoInternet : State

        data class VerificationSuccess(
            val resultConfig: ResultConfig,
            val reportKey: String?,
            val rawResponse: String,
        ) : State
    }

    /**
     * Chosen once in `init` from the SDK settings and not changed afterwards.
     */
    sealed interface AppBarState {
        data object Store : AppBarState
        data class Simple(val title: String) : AppBarState
    }

    private val _state = MutableStateFlow<State>(State.Scanning)
    val state = _state.asStateFlow()

    private val _appBarState = MutableStateFlow<AppBarState>(AppBarState.Store)
    val appBarState = _appBarState.asStateFlow()

    /**
     * Null until the first SDK outcome. After that it holds the most recent exit code for the
     * host, wrapped in an `Event`.
     */
    private val _sdkExitCode = MutableStateFlow<Event<ExitCodeWithArguments>?>(null)
    val sdkExitCode = _sdkExitCode.asStateFlow()

    private val preferences = Preferences(application)
    private val feedbackController = FeedbackController(application)
    /**
     * Lets the device-not-configured popup appear only once. It stays blocked until
     * `allowDeviceNotConfiguredPopup` sets this back to true.
     */
    private var allowTryAnywayPopup = true

    /**
     * When the network comes back, scanning resumes only if the no-internet screen is showing, so
     * other popups stay open. When the network is lost, `noInternet` runs whatever the current
     * state is.
     */
    private val networkObserver = NetworkObserver(application) {
        if (it) {
            if(_state.value == State.ErrorNoInternet) {
                resumeScanning(true)
            }
        } else {
            noInternet()
        }
    }

    /**
     * Stop callback for the authentication in progress. It is kept only while
     * `VerificationProcessing` shows, and cleared when the result arrives or when `onResetState`
     * cancels it.
     */
    private var cancelVerificationAction: (() -> Unit)? = null

    /**
     * Runs in `viewModelScope`, so its coroutines end when the view model is cleared. Its events
     * and authentication callbacks are routed back into this class.
     */
    val scannerController = ScannerController(
        context = application,
        scope = viewModelScope,
        authenticationListener = AuthenticationListener(),
        eventListener = ::onEvent,
        onDebugDialog = ::onDebugDialog,
    )

    init {
        _appBarState.value = if (Valigate.settings.isSdk) {
            AppBarState.Simple(Valigate.settings.toolBarTitle)
        } else {
            AppBarState.Store
        }
    }

    inner class AuthenticationListener : OnAuthenticateListener {
        override fun onAuthenticateFinished(result: AuthenticationResult) {
            onVerificationFinished(result)
        }

        override fun onStartAuthentication(onStop: () -> Unit) {
            onVerificationStarted(onStop)
        }
    }

    /**
     * Also stores the scan reference in `Valigate.latestScanReference`, or null when `reportKey`
     * is null. The `SCAN_REFERENCE` argument is always present: for example, with a null
     * `reportKey` the global becomes null but the argument gets a fresh random UUID. A null
     * payload is sent as an empty string.
     */
    private fun buildExitCode(barcodePayload: String?, reportKey: String?, rawResponse: String): ExitCodeWithArguments {
        val scanReference = reportKey?.let { ScanReference(it) }
        Valigate.latestScanReference = scanReference
        return ExitCodeWithArguments(
            code = ValigateExitCode.RESULT_SINGLE_SCAN,
            arguments = listOfNotNull(
                Argument.SCAN_RESULT to rawResponse,
                Argument.SCAN_REFERENCE to (scanReference?.id ?: UUID.randomUUID().toString()),
                Argument.BARCODE_PAYLOAD to (barcodePayload ?: ""),
            ),
        )
    }

    /**
     * Read again on every access, so each caller sees the latest configuration value rather than a
     * snapshot.
     */
    private val currentConfiguration: ConfigurationWrapper get() = ConfigurationRepository.configuration.value

    /**
     * Each error reason maps to its own exit code: SERVER to a server error, CONNECTION to an API
     * timeout, CLIENT to a processing error. A success without a raw response gets the text from
     * `ScanResults.unknownScanResult` instead.
     */
    private fun handleSdkResult(result: AuthenticationResult) {
        _sdkExitCode.value = Event(
            when (result) {
                is AuthenticationResult.Error -> {
                    ExitCodeWithArguments(
                        code = when (result.error.reason) {
                            ApiError.Reason.SERVER -> ValigateExitCode.SERVER_ERROR_VERIFICATION
                            ApiError.Reason.CONNECTION -> ValigateExitCode.TIMEOUT_API_VERIFICATION
                            ApiError.Reason.CLIENT -> ValigateExitCode.PROCESSING_ERROR_VERIFICATION
                        }
                    )
                }
                is AuthenticationResult.Success -> {
                    buildExitCode(
                        barcodePayload = result.barcodePayload,
                        reportKey = result.reportKey,
                        rawResponse = result.rawResponse ?: ScanResults.unknownScanResult(getApplication(), result.reportKey),
                    )
                }
            }
        )
    }

    /**
     * A resource that is empty or contains only whitespace counts as not set.
     */
    private fun isResourceNotBlank(@StringRes resource: Int) = getApplication<Application>().getString(resource).isNotBlank()

    /**
     * The custom reaction needs the setting turned on and both the title and message strings
     * filled in. Otherwise a customer-specific code falls back to the `NoValigateLabel` popup.
     */
    private fun isCustomCustomerSpecificReactionEnabled(): Boolean =
        Valigate.settings.isCustomCustomerReactionEnabled &&
                isResourceNotBlank(R.string.scan_popup_customer_reaction_title) &&
                isResourceNotBlank(R.string.scan_popup_customer_reaction_message)

    private fun isHelpEnabled(): Boolean = HelpProvider.helpProvider != null

    private fun noInternet() {
        if (Valigate.settings.isSdk) {
            _sdkExitCode.value = Event(ExitCodeWithArguments(ValigateExitCode.MISSING_CONNECTION_TO_INTERNET))
        } else {
            _state.value = State.ErrorNoInternet
        }
    }

    /**
     * This does not check the current state, so the debug popup replaces whatever is showing,
     * including a verification in progress.
     */
    internal fun onDebugDialog(location: Location?, verificationData: Map<String, Any>) {
        scannerController.stopPreview()
        _state.value = State.Popup.DebugPopup(location, verificationData)
    }

    /**
     * Scanner events that arrive while a popup, help or a result is showing are dropped, not
     * queued.
     */
    internal fun onEvent(event: ScannerEvent) {
        if (_state.value != State.Scanning) {
            // App is in another state
            return
        }

        when (event) {
            is ScannerEvent.NonScannerQrCodeEvent -> {
                if (Valigate.settings.isSdk) {
                    _sdkExitCode.value = Event(
                        ExitCodeWithArguments(
                            code = ValigateExitCode.NON_VALIGATE_QR,
                            arguments = listOf(Argument.BARCODE_PAYLOAD to (event.barcodePayload ?: "")),
                        ),
                    )
                } else {
                    scannerController.stopPreview()
                    if (event.isCustomerSpecific && isCustomCustomerSpecificReactionEnabled()) {
                        _state.value = State.Popup.CustomerSpecificReaction(event.barcodePayload)
                    } else {
                        _state.value = State.Popup.NoValigateLabel
                    }
                }
            }
            is ScannerEvent.InactivityEvent -> {
                if (Valigate.settings.isSdk) {
                    _sdkExitCode.value = Event(ExitCodeWithArguments(ValigateExitCode.TIMEOUT_SCAN))
                } else {
                    // When `showPopup` is false, nothing happens outside SDK mode and scanning
                    // simply continues.
                    if (event.showPopup) {
                        scannerController.stopPreview()
                        _state.value = State.Popup.Timeout
                    }
                }
            }
            // SDK mode reports a processing failure with the same `TIMEOUT_SCAN` code as
            // inactivity.
            ScannerEvent.ProcessingFailedEvent -> {
                if (Valigate.settings.isSdk) {
                    _sdkExitCode.value = Event(ExitCodeWithArguments(ValigateExitCode.TIMEOUT_SCAN))
                } else {
                    scannerController.stopPreview()
                    _state.value = State.Popup.ProcessingFailed
                }
            }
            // SDK mode ignores this event. In the app it calls `stopProcessing` instead of
            // `stopPreview` before showing the popup.
            ScannerEvent.DeviceNotConfiguredEvent -> {
                if (!Valigate.settings.isSdk) {
                    if (_state.value != State.Popup.PhoneNotConfigured && allowTryAnywayPopup) {
                        allowTryAnywayPopup = false
                        scannerController.stopProcessing()
                        _state.value = State.Popup.PhoneNotConfigured
                    }
                }
            }
        }
    }

    /**
     * A result that arrives after the processing popup is gone, for example after `onResetState`,
     * is ignored. The app path needs `rawResponse` on success, while the SDK path substitutes a
     * placeholder text.
     */
    private fun onVerificationFinished(result: AuthenticationResult) {
        if (_state.value != State.Popup.VerificationProcessing) {
            return
        }
        cancelVerificationAction = null
        if (Valigate.settings.isSdk) {
            handleSdkResult(result)
        } else {
            _state.value = when (result) {
                is AuthenticationResult.Error -> State.Popup.VerificationError(result.error)
                is AuthenticationResult.Success -> State.VerificationSuccess(
                    resultConfig = currentConfiguration.resultConfiguration,
                    reportKey = result.reportKey,
                    rawResponse = result.rawResponse!!,
                )
            }
        }
    }

    /**
     * A second start while processing is already showing keeps the first stop callback and skips
     * the feedback a second time.
     */
    private fun onVerificationStarted(cancelVerificationAction: () -> Unit) {
        if (_state.value == State.Popup.VerificationProcessing) {
            // already showing
            return
        }

        this.cancelVerificationAction = cancelVerificationAction

        _state.value = State.Popup.VerificationProcessing
        stopPreview()
        triggerScanFeedback()
    }

    /**
     * Checks the network again before resuming, so a lost connection leads to `noInternet` instead
     * of `Scanning`. When `startScanner` is false, only the state changes and the preview is left
     * to the caller.
     */
    private fun resumeScanning(startScanner: Boolean) {
        if (!networkObserver.isNetworkAvailable) {
            noInternet()
        } else {
            _state.value = State.Scanning
            if (startScanner) {
                scannerController.startPreview()
            }
        }
    }

    private fun triggerScanFeedback() {
        feedbackController.triggerFeedback()
    }

    fun allowDeviceNotConfiguredPopup() {
        allowTryAnywayPopup = true
    }

    /**
     * On first use with a help provider present, modal help is shown instead of starting the
     * camera. The preview starts only when the state is already `Scanning`, so an open popup keeps
     * the camera stopped.
     */
    fun maybeStartPreview() {
        viewModelScope.launch {
            if (isHelpEnabled() && !preferences.wasInitialHelpShown()) {
                _state.value = State.Help(isModal = true)
            } else {
                if (!networkObserver.isNetworkAvailable) {
                    noInternet()
                } else {
                    if (_state.value == State.Scanning) {
                        scannerController.startPreview()
                    }
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        feedbackController.release()
    }

    /**
     * The in-flight authentication is cancelled synchronously, before the coroutine runs. For
     * example, with `Help(isModal = true)` showing, a connection present and `startScanner` true,
     * help is marked as shown, the state becomes `Scanning` and the preview starts.
     */
    fun onResetState(startScanner: Boolean = false) {
        if (_state.value == State.Popup.VerificationProcessing) {
            cancelVerificationAction?.invoke()
            cancelVerificationAction = null
        }
        viewModelScope.launch {
            // Marking help as shown on dismissal stops `maybeStartPreview` from opening modal help
            // again.
            if (_state.value is State.Help) {
                preferences.setInitialHelpShown()
            }
            if (!networkObserver.isNetworkAvailable) {
                noInternet()
            } else {
                if (_state.value is State.Popup || _state.value is State.VerificationSuccess || _state.value is State.Help) {
                    resumeScanning(startScanner)
                }
            }
        }
    }

    fun showHelp() {
        if (isHelpEnabled()) {
            _state.value = State.Help(isModal = false)
        }
    }

    /**
     * The connectivity mode is read again on each call. Only ONLINE mode observes the network, so
     * in other modes the connection callbacks never fire.
     */
    fun startObservingNetwork() {
        if (currentConfiguration.connectivityMode == ConfigurationWrapper.ConnectivityMode.ONLINE) {
            networkObserver.startObserving()
        }
    }

    /**
     * Stopping is also limited to ONLINE mode, so it matches `startObservingNetwork` only while
     * the configured mode stays the same.
     */
    fun stopObservingNetwork() {
        if (currentConfiguration.connectivityMode == ConfigurationWrapper.ConnectivityMode.ONLINE) {
            networkObserver.stopObserving()
        }
    }

    fun stopPreview() {
        scannerController.stopPreview()
    }
}
