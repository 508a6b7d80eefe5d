/*
 * Shows the registration screen in Compose: RegisterPane is drawn from the view model's state,
 * input changes and submissions go back to the model, and the fragment pops itself once the state
 * reports success.
 */
package com.ralvovex.valigate.app.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.ralvovex.valigate.app.ui.theme.ValigateTheme
import timber.log.Timber

class RegisterFragment : Fragment() {

    private val model: RegisterViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): ComposeView = ComposeView(requireContext()).apply {
        setContent {
            ValigateTheme {

                // Keyed on the state value, so the effect restarts and rechecks success each time
                // recomposition reads a different state.
                LaunchedEffect(model.state) {
                    Timber.e("state changed ${model.state}")
                    if (model.state.isSuccess) {
                        Timber.e("registering complete")
                        // Leaves registration by returning to whatever fragment sits beneath on
                        // the parent's back stack.
                        parentFragmentManager.popBackStack()
                    }
                }

                RegisterPane(
                    model.state,
                    model::changeInput,
                    model::submit
                )
            }

        }
    }
}
