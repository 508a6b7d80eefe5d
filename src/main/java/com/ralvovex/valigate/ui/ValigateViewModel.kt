/*
 * Drives the Valigate screen by turning configuration-loading results into a single State flow,
 * asking for missing runtime requirements one at a time, and mirroring the device location setting
 * into a Boolean flow. queryRequirements and requestRequirement share requestedRequirement, so
 * each new query can tell whether the previous request was granted before asking for the next one.
 * The location flow only changes between startListeningToLocationMode and
 * stopListeningToLocationMode, which the caller must pair.
 */
package com.ralvovex.valigate.ui

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.ralvovex.valigate.DelegateCaller
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.ValigateExitCode
import com.ralvovex.valigate.model.RequirementsController
import com.ralvovex.valigate.model.isLocationSettingsEnabled
import com.ralvovex.valigate.model.api.ApiError
import com.ralvovex.valigate.model.configuration.ConfigurationRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import timber.log.Timber

internal class ValigateViewModel(application: Application) : AndroidViewModel(application) {

    private val requirementsController = RequirementsController(application)
    /**
     * Coroutine started by the latest queryRequirements; while it is still active, further queries
     * are dropped.
     */
    private var requirementJob: Job? = null

    /**
     * The requirement last handed to the controller; only requestRequirement sets it and nothing
     * here clears it, so it persists for the ViewModel's life.
     */
    private var requestedRequirement: RequirementsController.Requirement? = null

    private val _state = MutableStateFlow(State.LOADING_CONFIGURATION)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Starts as true and changes only when LocationModeReceiver receives a broadcast.
     */
    private val _isLocationSettingsEnabled = MutableStateFlow(true)
    val isLocationSettingsEnabled: StateFlow<Boolean> = _isLocationSettingsEnabled.asStateFlow()

    private val locationModeReceiver = LocationModeReceiver()

    private fun requestRequirement(
        activity: Activity,
        requestedRequirement: RequirementsController.Requirement
    ) {
        // Recorded before the request so that the next queryRequirements can check whether this
        // requirement is still missing.
        this.requestedRequirement = requestedRequirement
        requirementsController.request(activity, requestedRequirement)
    }

    /**
     * Maps a requirement the user did not grant to the exit code passed to the delegate.
     */
    private fun toExitCode(requirement: RequirementsController.Requirement) = when (requirement) {
        RequirementsController.Requirement.CAMERA -> ValigateExitCode.MISSING_PERMISSION_CAMERA
        RequirementsController.Requirement.LOCATION -> ValigateExitCode.MISSING_PERMISSION_LOCATION
        RequirementsController.Requirement.LOCATION_SETTINGS -> ValigateExitCode.LOCATION_SETTINGS_DISABLED
    }

    fun areRequirementsMet() = requirementsController.getMissingRequirements().isEmpty()

    fun checkIfConfigurationIsValid() {
        // Falls back to loading only when the repository holds the default config and the state is
        // not already loading.
        if (ConfigurationRepository.isDefaultConfig() && state.value != State.LOADING_CONFIGURATION) {
            _state.value = State.LOADING_CONFIGURATION
        }
    }

    fun handleConfigurationResult(result: ConfigurationRepository.PreparationResult) {
        _state.value = when (result) {
            ConfigurationRepository.PreparationResult.Success -> {
                // On success the initial product number is cleared first, and scanning becomes
                // ready only if the loaded configuration has a product index.
                Valigate.removeInitialProductNumber()

                if (ConfigurationRepository.configuration.value.isProductIndexAvailable()) {
                    State.SCAN_READY
                } else {
                    State.ERROR_PRODUCT_NUMBER_NOT_FOUND
                }
            }
            ConfigurationRepository.PreparationResult.AppUpdateRequired -> State.APP_UPDATE_REQUIRED
            ConfigurationRepository.PreparationResult.UnsupportedDevice -> State.UNSUPPORTED_DEVICE
            ConfigurationRepository.PreparationResult.NoConfigurationSaved -> State.NO_CONFIGURATION_SAVED
            ConfigurationRepository.PreparationResult.NoInternet -> State.NO_INTERNET
            is ConfigurationRepository.PreparationResult.Error -> when (result.error.reason) {
                ApiError.Reason.SERVER -> State.SERVER_ERROR_LOADING_CONFIGURATION
                ApiError.Reason.CONNECTION -> State.CONNECTION_ERROR_LOADING_CONFIGURATION
                ApiError.Reason.CLIENT -> State.CLIENT_ERROR_LOADING_CONFIGURATION
            }
        }
    }

    fun queryRequirements(activity: Activity) {
        // Requirements are only queried when running as an SDK; otherwise this returns without
        // doing anything.
        if (!Valigate.settings.isSdk) {
            return
        }

        requirementJob?.let { job ->
            if (job.isActive) {
                Timber.e("queryRequirements: job is still active")
                return
            }
        }

        val missingRequirements = requirementsController.getMissingRequirements()

        if (missingRequirements.isEmpty()) {
            return
        }

        requirementJob = viewModelScope.launch {
            // Only the first missing requirement is handled per call; the rest wait for later
            // calls.
            val requirement = missingRequirements.first()
            val lastRequestedRequirement = requestedRequirement

            // If the last requested requirement is still missing, the user refused it and the
            // delegate gets its exit code. If it was granted but the first missing requirement is
            // at or before it in enum order, the delegate also gets the last request's exit code.
            // Only a requirement later in enum order is requested next. For example, after
            // LOCATION is granted, a missing LOCATION_SETTINGS is requested only if its ordinal is
            // higher.
            if (lastRequestedRequirement != null) {
                if (missingRequirements.contains(lastRequestedRequirement)) {
                    DelegateCaller.callDelegate(toExitCode(lastRequestedRequirement))
                } else if (requirement.ordinal <= lastRequestedRequirement.ordinal) {
                    DelegateCaller.callDelegate(toExitCode(lastRequestedRequirement))
                } else {
                    requestRequirement(activity, requirement)
                }
            } else {
                requestRequirement(activity, requirement)
            }
        }
    }

    fun startListeningToLocationMode() {
        // Registers on the application context, so the receiver keeps running across activities
        // until stopListeningToLocationMode is called.
        getApplication<Application>().registerReceiver(
            locationModeReceiver,
            IntentFilter(LocationManager.MODE_CHANGED_ACTION)
        )
    }

    fun stopListeningToLocationMode() {
        // Must follow a matching start call, because Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        getApplication<Application>().unregisterReceiver(locationModeReceiver)
    }

    enum class State {
        LOADING_CONFIGURATION,
        APP_UPDATE_REQUIRED,
        UNSUPPORTED_DEVICE,
        NO_CONFIGURATION_SAVED,
        NO_INTERNET,
        SCAN_READY,
        SERVER_ERROR_LOADING_CONFIGURATION,
        CONNECTION_ERROR_LOADING_CONFIGURATION,
        CLIENT_ERROR_LOADING_CONFIGURATION,
        ERROR_PRODUCT_NUMBER_NOT_FOUND
    }

    internal inner class LocationModeReceiver : BroadcastReceiver() {
        /**
         * Reads the current location setting on every mode-change broadcast rather than taking it
         * from the intent.
         */
        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("location mode changed ${context.isLocationSettingsEnabled()}")
            _isLocationSettingsEnabled.value = context.isLocationSettingsEnabled()
        }
    }
}
