/*
 * Shows a Compose screen saying an app update is required, with one button; onCreateView wraps the
 * stateless screen in CoreTheme and routes the click to the view model's goToStore.
 */
package com.ralvovex.valigate.ui.init

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.ralvovex.valigate.R
import com.ralvovex.valigate.ui.theme.CoreTheme

class AppUpdateRequiredFragment : Fragment() {

    /**
     * Obtained through viewModels, so the instance is scoped to this fragment and kept across
     * configuration changes.
     */
    private val model: AppUpdateRequiredViewModel by viewModels()

    /**
     * Passes a no-op click handler so the preview renders without a fragment or view model.
     */
    @Composable
    @Preview(showBackground = true)
    private fun AppUpdateRequiredPreview() {
        CoreTheme {
            AppUpdateRequiredScreen(onClickUpdate = {})
        }
    }

    /**
     * Stateless: the click action comes in as a parameter, so the preview and the fragment share
     * this layout.
     */
    @Composable
    private fun AppUpdateRequiredScreen(
        onClickUpdate: () -> Unit
    ) {
        BlockScreenScaffold {
            BlockScreenHeaderText(stringResource(R.string.app_update_required_message))

            Spacer(Modifier.height(16.dp))

            Button(onClick = onClickUpdate) {
                // Label of the update button.
                Text(stringResource(R.string.app_update_required_action_update))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): ComposeView {
        val view = ComposeView(requireContext()).apply {
            setContent {
                CoreTheme {
                    // The context is read at click time, and requireContext throws if the fragment
                    // is no longer attached by then.
                    AppUpdateRequiredScreen(
                        onClickUpdate = { model.goToStore(requireContext()) }
                    )
                }
            }
        }
        return view
    }
}
