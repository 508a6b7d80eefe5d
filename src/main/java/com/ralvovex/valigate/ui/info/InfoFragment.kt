/*
 * Hosts the info screen in a ComposeView. It reads the version list from the view model and passes
 * InfoScreen three callbacks: two open the imprint and privacy policy pages through the view
 * model, and one pops this fragment off the back stack.
 */
package com.ralvovex.valigate.ui.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.ralvovex.valigate.ui.theme.CoreTheme

/**
 * Fragment that shows the info about the app, such as version and legal information.
 */
class InfoFragment : Fragment() {
    /**
     * Scoped to this fragment by viewModels(), so the list loaded in the view model's init is kept
     * across configuration changes.
     */
    private val model: InfoViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): ComposeView {
        return ComposeView(requireContext()).apply {
            setContent {
                CoreTheme {
                    val context = LocalContext.current
                    val containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp)

                    // Reading Compose state here makes the screen recompose when the background
                    // load replaces the initial empty list.
                    val versionStatement = model.versionStatement

                    // Keyed on context and color, so the lambda is rebuilt when either changes and
                    // never opens a link with a stale toolbar tint.
                    val onImprint = remember(this@InfoFragment, context, containerColor) {{
                        model.openImprint(context, containerColor)
                    }}

                    val onPrivacyPolicy = remember(this@InfoFragment, context, containerColor) {{
                        model.openPrivacyPolicy(context, containerColor)
                    }}

                    val onBack = remember(this@InfoFragment) {{
                        parentFragmentManager.popBackStack()
                    }}

                    InfoScreen(versionStatement, onImprint, onPrivacyPolicy, onBack)
                }
            }
        }
    }
}
