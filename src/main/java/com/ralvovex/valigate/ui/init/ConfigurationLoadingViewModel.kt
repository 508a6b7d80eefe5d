/*
 * Prepares the configuration for the app id from settings in a coroutine on viewModelScope, and
 * publishes the outcome through state. State moves from Loading to Loaded carrying the
 * PreparationResult. loadConfiguration starts the work, and calls made while a load is running are
 * ignored. stop cancels the load.
 */
package com.ralvovex.valigate.ui.init

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.model.configuration.ConfigurationRepository
import com.ralvovex.valigate.model.configuration.ConfigurationRepository.PreparationResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class ConfigurationLoadingViewModel(
    application: Application
) : AndroidViewModel(application) {

    sealed interface State {
        data object Loading : State
        data class Loaded(val preparationResult: PreparationResult) : State
    }

    private var loadJob: Job? = null

    private val _state = MutableStateFlow<State>(State.Loading)
    val state = _state.asStateFlow()

    fun loadConfiguration() {
        // Only one preparation runs at a time; once the job finishes or is cancelled, a new call
        // starts again.
        if (loadJob?.isActive == true) return

        _state.value = State.Loading

        loadJob = viewModelScope.launch {
            // Grace period of 2 seconds.
            val delayJob = launch { delay(2000L) }
            val context = getApplication<Application>()
            val appId = Valigate.settings.valigateAppId
            val result = ConfigurationRepository.prepareConfiguration(context, appId)
            if (result is PreparationResult.Error) {
                // Wait until the grace period is over if an error occurred.
                delayJob.join()
            }
            _state.value = State.Loaded(result)
        }
    }

    fun stop() {
        // This also cancels the delay child; state keeps its last value, which is Loading if a
        // load was running.
        loadJob?.cancel()
    }
}
