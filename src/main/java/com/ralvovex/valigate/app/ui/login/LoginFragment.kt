package com.ralvovex.valigate.app.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit
import androidx.fragment.app.viewModels
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.app.StoreActivity
import com.ralvovex.valigate.app.ui.theme.ValigateTheme

/**
 * Hosts the theme-wrapped [LoginPane], backed by [LoginViewModel]. On a successful login it pops the "login"
 * back stack entry and starts a new scan via [Valigate.scan]; the create-account action opens [RegisterFragment].
 */
class LoginFragment : Fragment() {

    private val model: LoginViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): ComposeView =
        ComposeView(requireContext()).apply {
            setContent {
                ValigateTheme {
                    val result = model.state.loginResult
                    // Keyed on the result, so the effect restarts only when a new login result
                    // arrives, not on every recomposition. A null or failed result does nothing.
                    LaunchedEffect(result) {
                        if (model.state.loginResult?.isSuccess == true) {
                            // The inclusive pop removes the login entry and every entry above
                            // it, so back does not return here after success.
                            parentFragmentManager.popBackStack(StoreActivity.STACK_LOGIN, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                            Valigate.scan()
                        }
                    }
                    LoginPane(
                        state = model.state,
                        onInputChange = model::onInputChanged,
                        onClickSubmit = model::submit,
                        onClickResetPassword = {},
                        onClickRegister = {
                            parentFragmentManager.commit {
                                replace(StoreActivity.getContentLayoutId(), RegisterFragment::class.java, null, null)
                                // Back from registration returns to this screen.
                                addToBackStack(null)
                            }
                            model.reset()
                        },
                    )
                }
            }
        }
}
