/*
 * Hosts the Compose scan result screen and ties it to ScanResultViewModel. onCreate runs a
 * one-time Glide SVG setup and hands the model its parameters, read from the fragment arguments.
 * onCreateView renders the model's state and routes every UI callback to a model method.
 * onViewCreated watches the same state and pops the back stack on Exit. onResume and onPause
 * notify the model so it can react when the screen is shown again or left.
 */
package com.ralvovex.valigate.app.ui.scanresult

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.ralvovex.valigate.app.model.ScanResultPageController
import com.ralvovex.valigate.app.ui.theme.ValigateTheme
import com.ralvovex.valigate.ui.ScanResultProvider
import kotlinx.coroutines.launch

class ScanResultFragment : Fragment() {

    /**
     * viewModels() scopes the model to this fragment, so it survives configuration changes while
     * the fragment is recreated.
     */
    private val model: ScanResultViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialize(requireContext())

        // Arguments are absent for the report form instance, so parameters is null in that case and the
        // model receives null.
        val parameters = arguments?.let {
            BundleCompat.getParcelable(
                it, ARGUMENT_PARAMETERS, ScanResultPageController.Parameters::class.java
            )
        }
        // Runs on every onCreate, including recreation, so the same surviving model can receive
        // the parameters again.
        model.initialize(parameters)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = ComposeView(requireContext()).apply {
        setContent {
            ValigateTheme {
                val state by model.state.collectAsState()

                // derivedStateOf tells readers only when the Boolean flips, not on every
                // Reportable update; any state other than Reportable yields false.
                val isTakingPhoto by remember {
                    derivedStateOf { (state as? ScanResultViewModel.State.Reportable)?.isTakingPhoto == true }
                }

                // Intercepts system back only while a photo is being taken, so back closes the
                // camera instead of leaving; otherwise back falls through to the default handling.
                BackHandler(enabled = isTakingPhoto, model::closePhoto)
                ScanResultScreen(
                    state = state,
                    onClickBack = {
                        if (isTakingPhoto) {
                            model.closePhoto()
                        } else {
                            parentFragmentManager.popBackStack()
                        }
                    },
                    onReportInputChange = model::changeReportInput,
                    onClickSendReport = { model.sendReport(this@ScanResultFragment) },
                    onClickDismissReportPopup = model::dismissReportPopup,
                    onProductInformationExpandToggle = model::toggleProductInformationExpand,
                    onClickRetryLoadingPromoButtons = model::retryLoadingPromoButtons,
                    onClickPromoButton = { model.openPromoButton(requireContext(), it) },
                    onClickTakePhoto = model::takePhoto,
                    onPhotoTaken = model::savePhoto,
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This collector runs while the view is started, one per view, and leaves the screen
        // whenever the model emits Exit.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.state.collect { state ->
                    if (state is ScanResultViewModel.State.Exit) {
                        parentFragmentManager.popBackStack()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with onLeave in onPause, so the model sees each time the screen is left and shown
        // again.
        model.checkReturnToScanner()
    }

    override fun onPause() {
        super.onPause()
        model.onLeave()
    }

    companion object {
        private const val ARGUMENT_PARAMETERS = "argument_parameters"

        /**
         * Builds the Parcelable parameters from the result config, converting Compose palette
         * colors to ARGB ints so they can be stored in the bundle; a null palette stays null.
         */
        fun newInstance(
            resultConfig: ScanResultProvider.ResultConfig,
            reportKey: String?,
            scanResult: String
        ): ScanResultFragment {
            val fragment = ScanResultFragment()
            fragment.arguments = bundleOf(
                ARGUMENT_PARAMETERS to ScanResultPageController.Parameters(
                    promoExaminationApiUrl = resultConfig.promoExaminationApiUrl,
                    promoFeedbackApiUrl = resultConfig.promoFeedbackApiUrl,
                    promoAssetsBaseUrl = resultConfig.promoAssetsBaseUrl,
                    shouldOpenInfoSection = resultConfig.shouldOpenInfoSection,
                    isPromoButtonsHeaderVisible = resultConfig.isPromoButtonsHeaderVisible,
                    rawPromoButtonsColorPalette = resultConfig.promoButtonsColorPalette?.map { it.toArgb() },
                    reportKey = reportKey,
                    scanResult = scanResult
                )
            )
            return fragment
        }

        /**
         * Has no arguments, so onCreate passes null parameters to the model.
         */
        fun newReportFormInstance() = ScanResultFragment()

        /**
         * Lives in the companion object, so it is set once per process and is never reset while
         * the process runs.
         */
        private var isInitialized = false

        // Registers SVG support with Glide once per process
        private fun initialize(context: Context) {
            if (isInitialized) return
            isInitialized = true

            addSvgToGlide(context)
        }
    }
}
