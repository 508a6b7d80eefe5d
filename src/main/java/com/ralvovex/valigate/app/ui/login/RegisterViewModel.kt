/*
 * Holds a registration form's state for Compose, checks it, and on submit saves the email and
 * password through LoginPreferences. The UI reads state and sends back whole edited Input copies
 * through changeInput. Submit locks the form and shows progress. It saves the credentials and
 * waits for a two-second delay coroutine, then marks success or unlocks the form.
 */
package com.ralvovex.valigate.app.ui.login

import android.app.Application
import android.icu.text.DateFormat
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvovex.valigate.app.model.LoginPreferences
import java.util.Calendar
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class RegisterViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val loginPreferences = LoginPreferences(application)
    /**
     * The setter is private, so screens only change state through changeInput and submit.
     */
    var state: State by mutableStateOf(State())
        private set

    data class State(
        val input: Input = Input(),
        val areInputsEnabled: Boolean = true,
        val isInProgress: Boolean = false,
        val isSuccess: Boolean = false,
    )

    data class Input(
        val firstName: String = "",
        val lastName: String = "",
        val sex: Sex? = null,
        val dateOfBirth: String? = null,
        val emailAddress: String = "",
        val phoneNumber: String = "",
        val password: String = "",
        val confirmPassword: String = "",
    ) {
        /**
         * Email and phone only need to be non-blank, while both password fields must be non-blank
         * and exactly equal.
         */
        fun isValid(): Boolean =
            firstName.isNotBlank() && lastName.isNotBlank() &&
                sex != null && dateOfBirth != null &&
                emailAddress.isNotBlank() &&
                phoneNumber.isNotBlank() &&
                (password.isNotBlank() && confirmPassword.isNotBlank() && password == confirmPassword)

        /**
         * Stores the formatted text, not the millis, so the raw picker value cannot be recovered
         * from Input.
         */
        fun changeDateOfBirth(timeInMillis: Long): Input = copy(dateOfBirth = parseDateFromMillis(timeInMillis))

        private fun parseDateFromMillis(timeInMillis: Long): String {
            val calendar =
                Calendar.getInstance().apply {
                    // The time of day is cleared in the device's default time zone. A picker value
                    // near midnight UTC can therefore land on the neighbouring day.
                    this.timeInMillis = timeInMillis
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }

            // Uses the default locale's date style, so the stored text differs between devices.
            val dateFormat = DateFormat.getDateInstance()
            return dateFormat.format(calendar.time)
        }
    }

    enum class Sex {
        MALE,
        FEMALE,
        OTHER,
    }

    fun changeInput(input: Input) {
        state = state.copy(input = input)
    }

    fun submit() {
        viewModelScope.launch {
            val input = state.input
            val isSuccess =
                try {
                    state = state.copy(areInputsEnabled = false, isInProgress = true)
                    // keeps the progress shown for at least two seconds
                    val waitJob =
                        viewModelScope.launch {
                            delay(2.seconds)
                        }
                    // Saving runs while the delay coroutine counts, so the wait is the longer of
                    // the two, not their sum.
                    loginPreferences.saveLogin(input.emailAddress, input.password)
                    Timber.e("registering complete")
                    waitJob.join()
                    true
                } catch (exception: Exception) {
                    Timber.e(exception, "error registering")
                    false
                }

            // On success both areInputsEnabled is false and isInProgress stays true. On failure
            // both are reset, so the form is usable again.
            state =
                state.copy(
                    areInputsEnabled = !isSuccess,
                    isInProgress = isSuccess,
                    isSuccess = isSuccess,
                )
        }
    }
}
