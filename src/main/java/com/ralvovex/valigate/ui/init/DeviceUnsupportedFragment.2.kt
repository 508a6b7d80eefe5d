package com.ralvovex.valigate.ui.init

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import com.ralvovex.valigate.ui.theme.CoreTheme

internal class DeviceUnsupportedFragment : Fragment() {

    @Composable
    private fun DeviceUnsupportedPreview() {
        CoreTheme {
            DeviceUnsupportedScreen()
        }
    }

    @Composable
    private fun DeviceUnsupportedScreen() {
        // The scaffold gets an empty content lambda, so this screen shows only what
        // BlockScreenScaffold draws itself.
        BlockScreenScaffold {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = ComposeView(requireContext()).apply {
        setContent {
            CoreTheme {
                DeviceUnsupportedScreen()
            }
        }
    }
}
