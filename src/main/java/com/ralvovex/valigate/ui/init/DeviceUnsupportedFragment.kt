package com.ralvovex.valigate.ui.init

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import com.ralvovex.valigate.R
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
        // Body of the block screen shown on unsupported devices.
        BlockScreenScaffold {
            BlockScreenHeaderText(stringResource(R.string.device_unsupported_title))
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.device_unsupported_message),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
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
