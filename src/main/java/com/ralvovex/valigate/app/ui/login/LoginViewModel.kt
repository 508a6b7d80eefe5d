/*
 * Drives a login form: input and flags live in a Compose-observed State that is replaced by copy
 * on each change. submit waits two seconds, compares the input with the stored login, marks the
 * user logged in on a match, and publishes success or failure in loginResult; reset restores the
 * defaults.
 */
package com.ralvovex.valigate.app.ui.login

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvovex.valigate.app.model.LoginPreferences
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.time.Duration.Companion.seconds

class LoginViewModel(application: Application) : AndroidViewModel(application) {

  private val loginPreferences = LoginPreferences(application)

  var state: State by mutableStateOf(State())
    private set

  fun onInputChanged(input: Input) {
    state = state.copy(input = input)
  }

  fun submit() {
    viewModelScope.launch {
      if (!state.input.isValid) {
        Timber.e("invalid input, not submitting")
        return@launch
      }
      if (state.isInProgress) {
        Timber.e("already in progress, not submitting")
        return@launch
      }
      state = state.copy(
        areInputsEnabled = false,
        isInProgress = true,
      )
      // The delay runs as a child job joined inside the try, so the check starts no sooner than
      // two seconds after submit.
      val waitJob = launch { delay(2.seconds) }
      val result = try {
        waitJob.join()
        val login = loginPreferences.getLogin()
        // A missing stored login yields null, which is treated like a mismatch; the email address
        // is compared with userName.
        val matches = login?.let { it.userName == state.input.emailAddress && it.password == state.input.password }
        if (matches == true) {
          loginPreferences.setLoggedIn()
        }
        matches == true
      } catch (e: Exception) {
        Timber.e(e, "error logging in")
        false
      }
      // On success the inputs stay disabled and isInProgress stays true, so later submits are
      // refused until reset.
      state = state.copy(
        areInputsEnabled = !result,
        isInProgress = result,
        loginResult = if (result) {
          Result.success(Unit)
        } else {
          Result.failure(Exception("login failed"))
        },
      )
    }
  }

  fun reset() {
    state = State()
  }

  data class Input(
    val emailAddress: String = "",
    val password: String = "",
  ) {
    val isValid: Boolean = emailAddress.isNotBlank() && password.isNotBlank()
  }

  data class State(
    val input: Input = Input(),
    val areInputsEnabled: Boolean = true,
    val isInProgress: Boolean = false,
    val loginResult: Result<Unit>? = null,
  )
}
