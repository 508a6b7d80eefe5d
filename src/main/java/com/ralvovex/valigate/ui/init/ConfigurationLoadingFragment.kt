package com.ralvovex.valigate.ui.init

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.ralvovex.valigate.R
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.model.api.ApiError
import com.ralvovex.valigate.model.configuration.ConfigurationRepository
import com.ralvovex.valigate.ui.ValigateFragment.Companion.getValigateFragment
import com.ralvovex.valigate.ui.common.messageRes
import com.ralvovex.valigate.ui.theme.CoreTheme
import kotlinx.coroutines.launch

internal class ConfigurationLoadingFragment : Fragment() {

    private val model by viewModels<ConfigurationLoadingViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView {
        val view = ComposeView(requireContext())

        // Runs every time a view is created, not once per fragment. The view model outlives the
        // view, so a configuration change or a return from the back stack asks it to load again.
        model.loadConfiguration()

        view.setContent {
            CoreTheme {
                val state by model.state.collectAsState()

                ConfigurationLoadingScreen(
                    state = state,
                    onClickRetryLoading = { model.loadConfiguration() }
                )
            }
        }

        return view
    }

    override fun onStop() {
        super.onStop()
        // Nothing here restarts loading in onStart. After a stop, only a newly created view or the
        // retry button calls loadConfiguration again.
        model.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every Loaded result except NoConfigurationSaved goes to the hosting ValigateFragment,
        // including NoInternet and Error. Those two are also shown below with a retry button. If
        // getValigateFragment returns null, the result is dropped and only the on-screen state
        // remains.
        lifecycleScope.launch {
            model.state.collect { state ->
                (state as? ConfigurationLoadingViewModel.State.Loaded)?.preparationResult
                    ?.takeIf { it != ConfigurationRepository.PreparationResult.NoConfigurationSaved }
                    ?.let { getValigateFragment()?.handleConfigurationResult(it) }
            }
        }
    }

    @Composable
    private fun ConfigurationLoadingScreen(state: ConfigurationLoadingViewModel.State, onClickRetryLoading: () -> Unit) {
        // The Scaffold's inner padding is applied first, and the 32 dp margin is added inside it.
        Scaffold {
            Box(
                modifier = Modifier
                    .padding(it)
                    .padding(32.dp)
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // When isSdk() is true, a Loaded state draws nothing here. The user then sees only
                // what the host does with the forwarded result.
                when (state) {
                    ConfigurationLoadingViewModel.State.Loading -> CircularProgressIndicator()

                    is ConfigurationLoadingViewModel.State.Loaded -> if (!Valigate.settings.isSdk) {
                        // NoConfigurationSaved is never forwarded, so this screen is the only
                        // place it appears. Retry is the way out of it.
                        when (val preparationResult = state.preparationResult) {
                            is ConfigurationRepository.PreparationResult.NoConfigurationSaved -> ErrorContent(
                                error = ApiError(ApiError.Reason.CLIENT, "No configuration saved"),
                                onClickRetryLoading = onClickRetryLoading
                            )

                            is ConfigurationRepository.PreparationResult.NoInternet -> ErrorContent(
                                error = ApiError(ApiError.Reason.CONNECTION, "No connection to the internet"),
                                onClickRetryLoading = onClickRetryLoading
                            )

                            is ConfigurationRepository.PreparationResult.Error -> ErrorContent(
                                error = preparationResult.error,
                                onClickRetryLoading = onClickRetryLoading
                            )

                            ConfigurationRepository.PreparationResult.AppUpdateRequired,
                            ConfigurationRepository.PreparationResult.UnsupportedDevice,
                            ConfigurationRepository.PreparationResult.Success,
                            -> {
                                // Handled by the hosting ValigateFragment
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The previews use a no-op retry callback, so pressing retry in a preview does nothing.
     */
    @Preview(showBackground = true, showSystemUi = true)
    @Composable
    private fun LoadingPreview() = BasePreview(
        state = ConfigurationLoadingViewModel.State.Loading,
    )

    @Preview(showBackground = true, showSystemUi = true)
    @Composable
    private fun ErrorPreview() = BasePreview(
        state = ConfigurationLoadingViewModel.State.Loaded(
            preparationResult = ConfigurationRepository.PreparationResult.Error(
                error = ApiError(ApiError.Reason.SERVER, "Request timed out")
            )
        ),
    )

    @Composable
    private fun BasePreview(state: ConfigurationLoadingViewModel.State) = CoreTheme {
        ConfigurationLoadingScreen(
            state = state,
            onClickRetryLoading = {}
        )
    }

    @Composable
    fun ErrorContent(error: ApiError, onClickRetryLoading: () -> Unit) {
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title comes only from the error reason. The raw message appears only in the
            // expandable details.
            val title = stringResource(error.reason.messageRes())
            // This uses plain remember, so the details collapse again whenever ErrorContent leaves
            // composition. That happens when a retry shows Loading, and when the view is
            // recreated.
            var areDetailsVisible by remember { mutableStateOf(false) }
            val textColor = contentColorFor(MaterialTheme.colorScheme.surface)

            Text(
                text = title,
                color = textColor,
                fontFamily = FontFamily.Default,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(16.dp))

            TextButton(
                onClick = { areDetailsVisible = !areDetailsVisible }
            ) {
                // The label names the action the next tap performs, not the current state.
                Text(text = stringResource(
                    id = when (areDetailsVisible) {
                        true -> R.string.configuration_loading_action_hide_details
                        false -> R.string.configuration_loading_action_show_details
                    }
                ))
            }

            Spacer(modifier = Modifier.height(16.dp))

            AnimatedVisibility(visible = areDetailsVisible) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = error.message,
                        color = textColor,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(16.dp))
                }
            }

            // During a load, Loading replaces this content, so the button cannot be pressed until
            // a Loaded result arrives.
            Button(onClick = onClickRetryLoading) {
                // Refresh icon followed by the label.
                Icon(Icons.Default.Refresh, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.configuration_loading_action_retry))
            }
        }
    }
}
