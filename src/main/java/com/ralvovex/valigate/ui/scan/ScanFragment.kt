/*
 * Hosts the Compose scan screen inside a Fragment and connects it to ScanViewModel and to the host
 * app. onCreateView draws ScanScreen from the model's state and app-bar flows and routes its
 * clicks. onViewCreated collects the same state while the view is started: a successful
 * verification goes to ScanResultProvider, and exit codes go to DelegateCaller. The resume and
 * pause callbacks start and stop the model's network observation and preview. Most user actions
 * call onResetState before they navigate.
 */
package com.ralvovex.valigate.ui.scan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.ralvovex.valigate.DelegateCaller
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.ValigateExitCode
import com.ralvovex.valigate.ui.ScanResultProvider
import com.ralvovex.valigate.ui.ValigateFragment.Companion.replaceContentFragment
import com.ralvovex.valigate.ui.info.InfoFragment
import com.ralvovex.valigate.ui.theme.CoreTheme
import kotlinx.coroutines.launch
import timber.log.Timber

class ScanFragment : Fragment() {
    private val model: ScanViewModel by viewModels()

    override fun onResume() {
        super.onResume()
        Timber.d("onResume: ScanFragment")
        // Network observation starts before the preview, and onPause stops them in the reverse
        // order.
        model.startObservingNetwork()
        model.maybeStartPreview()
    }

    override fun onPause() {
        super.onPause()
        model.stopPreview()
        model.allowDeviceNotConfiguredPopup()
        model.stopObservingNetwork()
    }

    override fun onStop() {
        super.onStop()
        // Resetting on stop means the screen begins from the model's reset state when it is shown
        // again.
        model.onResetState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        lifecycleScope.launch {
            // repeatOnLifecycle cancels both collectors below whenever the view drops below
            // STARTED and relaunches them on return, so no fragment transaction runs while the
            // view is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    model.state.collect { state ->
                        if (state is ScanViewModel.State.VerificationSuccess) {
                            // If no provider is registered or it returns null, nothing is
                            // navigated, but the state is still reset below.
                            ScanResultProvider.scanResultProvider?.scanResult(
                                config = state.resultConfig,
                                reportKey = state.reportKey,
                                rawResponse = state.rawResponse,
                            )?.let { resultFragment ->
                                parentFragmentManager.replaceContentFragment(resultFragment, true)
                            }
                            // startScanner = false keeps the scanner off, because the result
                            // fragment is taking this one's place.
                            model.onResetState(startScanner = false)
                        }
                    }
                }

                launch {
                    // Events arrive wrapped, and only content from getContentIfNotHandled reaches
                    // the delegate, so a value collected again after a restart is not forwarded
                    // twice.
                    model.sdkExitCode.collect { event ->
                        event?.getContentIfNotHandled()?.let { DelegateCaller.callDelegate(it) }
                    }
                }
            }
        }
    }

    fun returnToScanner() {
        model.onResetState()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): ComposeView {
        return ComposeView(requireContext()).apply {
            setContent {
                CoreTheme {
                    val state by model.state.collectAsState()
                    val appBarState by model.appBarState.collectAsState()

                    ScanScreen(
                        scannerController = model.scannerController,
                        state = state,
                        appBarState = appBarState,
                        onDismissPopup = { model.onResetState(true) },
                        onClickClose = { DelegateCaller.callDelegate(ValigateExitCode.USER_ABORTED) },
                        onClickTutorial = ::onClickHelp,
                        onClickReport = ::onClickReport,
                        onClickInfo = ::onClickInfo,
                    )
                }
            }
        }
    }

    private fun onClickHelp() {
        model.onResetState()
        // In SDK mode, help is handed to the host app as the HELP exit code; otherwise the model
        // shows it.
        if (Valigate.settings.isSdk) {
            DelegateCaller.callDelegate(ValigateExitCode.HELP)
        } else {
            model.showHelp()
        }
    }

    private fun onClickReport() {
        model.onResetState()
        // The early return keeps this screen with its state already reset when there is no
        // provider or report form.
        parentFragmentManager.replaceContentFragment(ScanResultProvider.scanResultProvider?.reportForm() ?: return, true)
    }

    private fun onClickInfo() {
        model.onResetState()
        parentFragmentManager.replaceContentFragment(InfoFragment(), true)
    }
}
