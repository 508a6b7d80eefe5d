/*
 * Swaps a single child content screen according to the view model's state, requirement checks,
 * configuration updates and location-setting changes. Three coroutines started in onViewCreated
 * collect those flows while the view is at least STARTED. Each one either shows a screen through
 * replaceContentFragment or, in SDK mode, hands an exit code to DelegateCaller.
 * showFragmentIfRequirementsMet is the shared decision point: it acts only in SCAN_READY,
 * re-queries requirements and can move from a block screen to the scanner. Any nested fragment can
 * reach this host through getValigateFragment, which walks up parentFragment links.
 */
package com.ralvovex.valigate.ui

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.ralvovex.valigate.DelegateCaller
import com.ralvovex.valigate.R
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.ValigateExitCode
import com.ralvovex.valigate.model.configuration.ConfigurationRepository
import com.ralvovex.valigate.ui.ValigateViewModel.State
import com.ralvovex.valigate.ui.init.AppUpdateRequiredFragment
import com.ralvovex.valigate.ui.init.ConfigurationLoadingFragment
import com.ralvovex.valigate.ui.init.DeviceUnsupportedFragment
import com.ralvovex.valigate.ui.init.RequirementsMissingFragment
import com.ralvovex.valigate.ui.scan.ScanFragment
import kotlinx.coroutines.launch
import timber.log.Timber

class ValigateFragment : Fragment(R.layout.fragment_valigate) {

    internal val model: ValigateViewModel by viewModels()

    /**
     * Starts disabled, and the back-stack listener enables it only while the child manager has
     * entries, so back presses pop child screens before the activity gets them.
     */
    private val onBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            childFragmentManager.popBackStack()
        }
    }

    /**
     * Only the fragment tagged TAG_CONTENT_FRAGMENT is checked, so a screen added under another
     * tag never counts as a block screen.
     */
    private fun isBlockScreenShown(): Boolean {
        val fragment = childFragmentManager.findFragmentByTag(TAG_CONTENT_FRAGMENT)
        return fragment is AppUpdateRequiredFragment ||
                fragment is ConfigurationLoadingFragment ||
                fragment is DeviceUnsupportedFragment ||
                fragment is RequirementsMissingFragment
    }

    /**
     * In SDK mode the exit code goes to DelegateCaller and function is skipped; otherwise only
     * function runs. With the default empty function, a non-SDK build does nothing and the current
     * screen stays.
     */
    internal fun sdkExitOr(
        code: ValigateExitCode,
        function: () -> Unit = {},
    ) = if (Valigate.settings.isSdk) {
        DelegateCaller.callDelegate(code)
    } else {
        function()
    }

    internal fun showAppUpdateRequired() {
        childFragmentManager.replaceContentFragment(AppUpdateRequiredFragment())
    }

    internal fun showConfigurationLoading() {
        childFragmentManager.replaceContentFragment(ConfigurationLoadingFragment())
    }

    internal fun showDeviceUnsupported() {
        childFragmentManager.replaceContentFragment(DeviceUnsupportedFragment())
    }

    /**
     * Outcomes: if requirements are missing, RequirementsMissingFragment is shown outside SDK mode
     * and nothing changes in SDK mode. If requirements are met and a block screen is shown,
     * ScanFragment replaces it. If requirements are met with any other content, or with none, the
     * result is null and the current screen is kept, so an existing scanner is not recreated on
     * each call.
     */
    internal fun showFragmentIfRequirementsMet() {
        if (model.state.value != ValigateViewModel.State.SCAN_READY) return
        // Requirements are queried against the activity before areRequirementsMet is read.
        model.queryRequirements(requireActivity())
        val fragment = when {
            model.areRequirementsMet().not() -> {
                RequirementsMissingFragment().takeIf { Valigate.settings.isSdk.not() }
            }

            isBlockScreenShown() -> ScanFragment()

            else -> null
        }
        fragment?.let { childFragmentManager.replaceContentFragment(it) }
    }

    internal fun handleConfigurationResult(result: ConfigurationRepository.PreparationResult) {
        model.handleConfigurationResult(result)
    }

    fun handleRequirementsMet() {
        showFragmentIfRequirementsMet()
    }

    override fun onResume() {
        super.onResume()
        Timber.d("onResume: ValigateFragment")
        // The configuration check runs first, and the requirement check runs only if the state is
        // already SCAN_READY, so requirements that changed while the fragment was paused are
        // picked up.
        model.checkIfConfigurationIsValid()
        if (model.state.value == ValigateViewModel.State.SCAN_READY) {
            showFragmentIfRequirementsMet()
        }
    }

    override fun onStart() {
        super.onStart()
        // Listening is started here and stopped in onStop, so it is active only while the fragment
        // is started.
        model.startListeningToLocationMode()
    }

    override fun onStop() {
        super.onStop()
        model.stopListeningToLocationMode()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // back navigation
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBack)
        childFragmentManager.addOnBackStackChangedListener {
            onBack.isEnabled = childFragmentManager.backStackEntryCount > 0
        }

        // repeatOnLifecycle cancels collection below STARTED and restarts it on return, so
        // fragment transactions are not issued while stopped.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The emitted configuration is ignored; each emission only re-runs the requirement
                // check.
                ConfigurationRepository.configuration.collect {
                    showFragmentIfRequirementsMet()
                }
            }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.state.collect {
                    when (it) {
                        State.LOADING_CONFIGURATION ->
                            showConfigurationLoading()

                        State.SCAN_READY ->
                            showFragmentIfRequirementsMet()

                        // Only this state and UNSUPPORTED_DEVICE have a non-SDK screen; the error
                        // states below pass no function and change nothing outside SDK mode.
                        State.APP_UPDATE_REQUIRED -> sdkExitOr(
                            code = ValigateExitCode.CLIENT_TOO_OLD,
                            function = ::showAppUpdateRequired,
                        )

                        State.UNSUPPORTED_DEVICE -> sdkExitOr(
                            code = ValigateExitCode.UNSUPPORTED_DEVICE,
                            function = ::showDeviceUnsupported,
                        )

                        State.NO_CONFIGURATION_SAVED -> sdkExitOr(
                            code = ValigateExitCode.NO_CONFIG_SAVED,
                        )

                        State.NO_INTERNET -> sdkExitOr(
                            code = ValigateExitCode.MISSING_CONNECTION_TO_INTERNET,
                        )

                        State.SERVER_ERROR_LOADING_CONFIGURATION -> sdkExitOr(
                            code = ValigateExitCode.SERVER_ERROR_CONFIG,
                        )

                        State.CONNECTION_ERROR_LOADING_CONFIGURATION -> sdkExitOr(
                            code = ValigateExitCode.TIMEOUT_API_CONFIG,
                        )

                        State.CLIENT_ERROR_LOADING_CONFIGURATION -> sdkExitOr(
                            code = ValigateExitCode.PROCESSING_ERROR_CONFIG,
                        )

                        State.ERROR_PRODUCT_NUMBER_NOT_FOUND -> sdkExitOr(
                            code = ValigateExitCode.PRODUCT_NR_NOT_FOUND,
                        )
                    }
                }
            }
        }

        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.isLocationSettingsEnabled.collect {
                    // A disabled location setting in SDK mode exits with
                    // LOCATION_SETTINGS_DISABLED; every other case, including an enabled setting
                    // in SDK mode, re-runs the requirement check.
                    if (Valigate.settings.isSdk && it.not()) {
                        DelegateCaller.callDelegate(
                            ValigateExitCode.LOCATION_SETTINGS_DISABLED
                        )
                    } else {
                        showFragmentIfRequirementsMet()
                    }
                }
            }
        }
    }

    fun returnToScanner() {
        if (isBlockScreenShown()) {
            // do nothing while a block screen is shown
            Timber.v("block screen in shown, do nothing")
            return
        }
        // With no tagged content there is nothing to return from.
        val fragment = childFragmentManager.findFragmentByTag(TAG_CONTENT_FRAGMENT) ?: return
        if (fragment is ScanFragment) {
            Timber.d("returnToScanner: ScanFragment")
            fragment.returnToScanner()
        } else {
            Timber.d("returnToScanner: ${fragment::class.simpleName}")
            // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry on the child back stack.
            childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    companion object {

        private val CONTAINER_ID = R.id.container_fragments_content

        private const val TAG_CONTENT_FRAGMENT = "fragment.content"

        /**
         * The receiver itself is checked first; the walk ends at the first T found or returns null
         * when the parent chain runs out.
         */
        private inline fun <reified T> Fragment?.findParentFragment(): T? {
            var fragment = this
            while (fragment != null && fragment !is T) {
                fragment = fragment.parentFragment
            }
            return fragment as? T
        }

        fun Fragment.getValigateFragment(): ValigateFragment? {
            return findParentFragment<ValigateFragment>()
        }

        /**
         * The tag set here is what isBlockScreenShown, returnToScanner and
         * showFragmentIfRequirementsMet look up. commit schedules the transaction, so
         * findFragmentByTag shows the new fragment only after pending transactions run. Every call
         * in this class keeps addToBackstack false, so those swaps add no back-stack entry.
         */
        fun FragmentManager.replaceContentFragment(
            fragment: Fragment,
            addToBackstack: Boolean = false,
        ) {

            beginTransaction()
                .replace(CONTAINER_ID, fragment, TAG_CONTENT_FRAGMENT)
                .apply {
                    if (addToBackstack) addToBackStack(null)
                }
                .commit()

        }
    }
}
