/*
 * Renders the registration form as a stateless Compose screen. Every field reads from the
 * RegisterViewModel.State it is given and reports an edit only by handing a modified copy of
 * state.input to onInputChange, so the caller must feed the updated state back in before the
 * screen changes. Only passing UI details live here in remembered state: whether the sex dropdown
 * is open, whether the date dialog is showing, and whether the passwords are shown as plain text.
 * Private helpers build the date picker's starting selection and its 15-year year limit, and map
 * each Sex value to a display string. The submit button calls onClickSubmit with no arguments, and
 * only when the input passes isValid and inputs are enabled.
 */
package com.ralvovex.valigate.app.ui.login

import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.ralvovex.valigate.app.R
import com.ralvovex.valigate.app.ui.theme.ValigateTheme
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone

/**
 * Lays the form out top to bottom inside a Scaffold. Each text field and picker is disabled
 * whenever state.areInputsEnabled is false, and every value shown on screen comes from
 * state.input, not from local copies.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterPane(
    state: RegisterViewModel.State,
    onInputChange: (input: RegisterViewModel.Input) -> Unit,
    onClickSubmit: () -> Unit,
) {
    Scaffold(
        topBar = { RegisterPaneTopBar() },
    ) { scaffoldPadding ->
        Column(
            modifier = Modifier.padding(scaffoldPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Shown while state.isInProgress is true. It sits outside the scrolling column, so it
            // stays pinned under the top bar while the fields scroll. AnimatedVisibility takes it
            // out of the layout when hidden instead of leaving blank space.
            AnimatedVisibility(
                visible = state.isInProgress,
                modifier = Modifier.fillMaxWidth(),
                content = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) },
            )
            // Only this inner column scrolls, so a tall form on a small screen can still reach the
            // submit button at the bottom.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(verticalTopBottomPadding))
                InputCaption(
                    text = stringResource(R.string.register_first_name_hint),
                    required = true,
                    modifier = Modifier.padding(horizontalPadding)
                )
                // The callback is remembered with state as a key, so a new lambda is built
                // whenever state changes. That matters because the lambda copies state.input, and
                // one captured from an older state would write stale values for every other field
                // back along with the new first name.
                InputTextField(
                    value = state.input.firstName,
                    enabled = state.areInputsEnabled,
                    hint = stringResource(R.string.register_first_name_hint),
                    keyboardType = KeyboardType.Text,
                    singleLine = true,
                    onValueChange = remember(onInputChange, state) {
                        { newText -> onInputChange(state.input.copy(firstName = newText)) }
                    },
                    modifier = Modifier.padding(horizontalPadding)
                )
                Spacer(Modifier.height(verticalSpaceBetweenItems))
                InputCaption(
                    text = stringResource(R.string.register_last_name_hint),
                    required = true,
                    modifier = Modifier.padding(horizontalPadding)
                )
                // Same keyed-remember pattern as the first name field; only lastName is replaced
                // in the copy.
                InputTextField(
                    value = state.input.lastName,
                    enabled = state.areInputsEnabled,
                    hint = stringResource(R.string.register_last_name_hint),
                    keyboardType = KeyboardType.Text,
                    singleLine = true,
                    onValueChange = remember(onInputChange, state) {
                        { newText -> onInputChange(state.input.copy(lastName = newText)) }
                    },
                    modifier = Modifier.padding(horizontalPadding)
                )
                Spacer(Modifier.height(verticalSpaceBetweenItems))
                // Sex and date of birth share one row. Each column takes half of the remaining
                // width through weight(1f), with a fixed 16 dp gap between them.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontalPadding),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        InputCaption(
                            text = stringResource(R.string.register_sex_hint),
                            required = true,
                        )
                        // Every Sex entry is offered, in declaration order.
                        val values = RegisterViewModel.Sex.entries
                        // Whether the menu is open is kept locally and never reported to the
                        // caller. It is held with remember, so it resets to closed whenever this
                        // part of the composition is recreated.
                        val dropdownExpandedState = remember { mutableStateOf(false) }
                        val isDropdownExpanded: Boolean = dropdownExpandedState.value
                        val onExpandedChange: (Boolean) -> Unit = remember {
                            { newIsExpanded -> dropdownExpandedState.value = newIsExpanded }
                        }
                        // The anchor field is read-only and its onValueChange does nothing, so
                        // picking a menu item is the only way to set sex. When state.input.sex is
                        // null the field shows an empty string. menuAnchor ties the menu's
                        // position and tap handling to that field.
                        ExposedDropdownMenuBox(
                            expanded = isDropdownExpanded,
                            onExpandedChange = onExpandedChange,
                            content = {
                                OutlinedTextField(
                                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                                    enabled = state.areInputsEnabled,
                                    value = state.input.sex?.let { stringResource(it.textRes()) } ?: "",
                                    singleLine = true,
                                    readOnly = true,
                                    onValueChange = {},
                                    trailingIcon = {
                                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = dropdownExpandedState.value)
                                    },
                                )
                                ExposedDropdownMenu(
                                    expanded = dropdownExpandedState.value,
                                    onDismissRequest = { dropdownExpandedState.value = false },
                                ) {
                                    // Clicking an item sends the copied input with the new sex and
                                    // closes the menu in the same handler, so the menu closes
                                    // without waiting for the caller's state update.
                                    values.forEach { sex ->
                                        DropdownMenuItem(
                                            text = { Text(stringResource(sex.textRes())) },
                                            onClick = {
                                                onInputChange(state.input.copy(sex = sex))
                                                dropdownExpandedState.value = false
                                            },
                                        )
                                    }
                                }
                            }
                        )
                    }
                    Spacer(Modifier.width(16.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        InputCaption(
                            text = stringResource(R.string.register_date_of_birth_hint),
                            required = true,
                        )
                        // The focus manager is needed to drop focus right after the date field
                        // gains it, as the focus handler below relies on.
                        val focusManager = LocalFocusManager.current
                        val isDateOfBirthDialogVisibleState = remember { mutableStateOf(false) }
                        val isDateOfBirthDialogVisible = isDateOfBirthDialogVisibleState.value
                        // Both values are recomputed from the current clock on each recomposition.
                        // They are handed to rememberDatePickerState as its starting selection and
                        // as its rule for which dates are allowed.
                        val initialSelectedDateMillis = initialSelectedDate()
                        val selectableDates = datesYearsAgo()
                        val datePickerState = rememberDatePickerState(
                            initialSelectedDateMillis = initialSelectedDateMillis,
                            selectableDates = selectableDates,
                        )
                        OutlinedTextField(
                            // Focusing the read-only field opens the date picker dialog instead of the keyboard
                            modifier = Modifier.fillMaxWidth()
                                .onFocusChanged(remember(focusManager) {
                                    { focusState: FocusState ->
                                        if (focusState.isFocused) {
                                            // The dialog opens on the change to focused rather
                                            // than on a click, because a read-only
                                            // OutlinedTextField still takes focus when tapped.
                                            isDateOfBirthDialogVisibleState.value = true
                                            // Dropping focus at once leaves the field unfocused,
                                            // so the next tap causes another focus change and
                                            // opens the dialog again. If the field stayed focused,
                                            // a second tap would not reach this handler.
                                            focusManager.clearFocus()
                                        }
                                    }
                                }),
                            enabled = state.areInputsEnabled,
                            value = state.input.dateOfBirth ?: stringResource(R.string.register_date_of_birth_prompt_hint),
                            singleLine = true,
                            readOnly = true,
                            onValueChange = remember {
                                { newDate -> }
                            },
                            label = { Text(stringResource(R.string.register_date_of_birth_hint)) },
                        )
                        // The dialog is composed only while the flag is set.
                        if (isDateOfBirthDialogVisible) {
                            // Dismissing by tapping outside or pressing back only clears the flag,
                            // so the earlier dateOfBirth stays as it was.
                            DatePickerDialog(
                                onDismissRequest = remember { { isDateOfBirthDialogVisibleState.value = false } },
                                confirmButton = {
                                    TextButton(
                                        onClick = {
                                            datePickerState.selectedDateMillis?.let { selectedDateMillis ->
                                                val dateOfBirth = Instant.ofEpochMilli(selectedDateMillis)
                                                    .atZone(ZoneOffset.UTC)
                                                    .toLocalDate()
                                                    .toString()
                                                // The picker gives the chosen day as milliseconds at
                                                // UTC midnight, so converting in UTC keeps the same
                                                // calendar day. LocalDate.toString then yields the
                                                // yyyy-MM-dd text stored in the input. If nothing is
                                                // selected, no input change is sent, but the dialog
                                                // still closes.
                                                onInputChange(state.input.copy(dateOfBirth = dateOfBirth))
                                            }
                                            isDateOfBirthDialogVisibleState.value = false
                                        },
                                        content = { Text(stringResource(android.R.string.ok)) },
                                    )
                                },
                                content = { DatePicker(state = datePickerState) }
                            )
                        }
                    }
                }
                Spacer(Modifier.height(verticalSpaceBetweenItems))
                InputCaption(
                    text = stringResource(R.string.register_email_address_hint),
                    modifier = Modifier.padding(horizontalPadding)
                )
                // Uses the email keyboard. Its caption is not given required = true, unlike the
                // name, sex and date of birth captions.
                InputTextField(
                    value = state.input.emailAddress,
                    enabled = state.areInputsEnabled,
                    hint = stringResource(R.string.register_email_address_hint),
                    keyboardType = KeyboardType.Email,
                    singleLine = true,
                    onValueChange = remember(onInputChange, state) {
                        { newText -> onInputChange(state.input.copy(emailAddress = newText)) }
                    },
                    modifier = Modifier.padding(horizontalPadding)
                )
                Spacer(Modifier.height(verticalSpaceBetweenItems))
                InputCaption(
                    text = stringResource(R.string.register_phone_number_hint),
                    modifier = Modifier.padding(horizontalPadding)
                )
                // Uses the phone keyboard and follows the same keyed-remember copy pattern as the
                // other text fields.
                InputTextField(
                    value = state.input.phoneNumber,
                    enabled = state.areInputsEnabled,
                    hint = stringResource(R.string.register_phone_number_hint),
                    keyboardType = KeyboardType.Phone,
                    singleLine = true,
                    onValueChange = remember(onInputChange, state) {
                        { newText -> onInputChange(state.input.copy(phoneNumber = newText)) }
                    },
                    modifier = Modifier.padding(horizontalPadding)
                )
                Spacer(Modifier.height(verticalSpaceBetweenItems))
                // A single visibility flag drives both password fields, so tapping the eye icon on
                // either one shows or hides both together.
                val isPasswordVisibleState = remember { mutableStateOf(false) }
                val isPasswordVisible = isPasswordVisibleState.value
                // PasswordVisualTransformation only changes how the text is drawn. The text sent
                // through onInputChange is the typed text either way.
                val passwordVisualTransformation =
                    if (isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation()
                // The icon shows what a tap will do: VisibilityOff while the text is visible,
                // Visibility while it is masked.
                val actionIcon = if (isPasswordVisible) Icons.Default.VisibilityOff
                else Icons.Default.Visibility
                // Mismatch is only reported once both password fields have content
                val isPasswordError = state.input.password.isNotBlank()
                        && state.input.confirmPassword.isNotBlank()
                        && state.input.password != state.input.confirmPassword
                InputCaption(
                    text = stringResource(R.string.register_password_hint),
                    modifier = Modifier.padding(horizontalPadding)
                )
                // Its isError comes from the same check as the confirm field's, so both outlines
                // switch to the error colour together.
                InputTextField(
                    value = state.input.password,
                    enabled = state.areInputsEnabled,
                    hint = stringResource(R.string.register_password_hint),
                    keyboardType = KeyboardType.Password,
                    singleLine = true,
                    onValueChange = remember(onInputChange, state) {
                        { newText -> onInputChange(state.input.copy(password = newText)) }
                    },
                    modifier = Modifier.padding(horizontalPadding),
                    trailingIcon = {
                        IconButton(
                            onClick = { isPasswordVisibleState.value = !isPasswordVisibleState.value },
                            content = { Icon(imageVector = actionIcon, contentDescription = null) },
                        )
                    },
                    visualTransformation = passwordVisualTransformation,
                    isError = isPasswordError
                )
                Spacer(Modifier.height(verticalSpaceBetweenItems))
                InputCaption(
                    text = stringResource(R.string.register_confirm_password_hint),
                    modifier = Modifier.padding(horizontalPadding)
                )
                // Matches the password field, including the shared visibility toggle and error
                // flag; the only difference is that readOnly = false is passed explicitly.
                InputTextField(
                    value = state.input.confirmPassword,
                    enabled = state.areInputsEnabled,
                    hint = stringResource(R.string.register_confirm_password_hint),
                    keyboardType = KeyboardType.Password,
                    readOnly = false,
                    singleLine = true,
                    onValueChange = remember(onInputChange, state) {
                        { newText -> onInputChange(state.input.copy(confirmPassword = newText)) }
                    },
                    modifier = Modifier.padding(horizontalPadding),
                    trailingIcon = {
                        IconButton(
                            onClick = { isPasswordVisibleState.value = !isPasswordVisibleState.value },
                            content = { Icon(imageVector = actionIcon, contentDescription = null) },
                        )
                    },
                    visualTransformation = passwordVisualTransformation,
                    isError = isPasswordError
                )
                // The mismatch message appears under the same condition that colours both fields.
                // For example, password abc with confirmation abd shows it, but a blank
                // confirmation does not.
                AnimatedVisibility(
                    visible = isPasswordError,
                    modifier = Modifier.fillMaxWidth(),
                    content = {
                        Text(
                            stringResource(R.string.register_passwords_mismatch_error),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(horizontalPadding)
                        )
                    }
                )
                Spacer(Modifier.height(verticalSpaceBetweenItems))
                // Submitting needs both a passing input.isValid() and enabled inputs, so switching
                // areInputsEnabled off also blocks another submit.
                val buttonEnabled = state.input.isValid() && state.areInputsEnabled
                // Only the container colour is changed, to the theme's secondary colour. The other
                // button colours, including the disabled ones, keep their Material defaults.
                val buttonColors = ButtonDefaults.buttonColors().copy(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
                // onClickSubmit receives no arguments, so its handler must read the form values
                // from its own state rather than from this call.
                Button(
                    onClick = onClickSubmit,
                    modifier = Modifier.padding(horizontalPadding).align(Alignment.CenterHorizontally),
                    enabled = buttonEnabled,
                    colors = buttonColors,
                    content = { Text(stringResource(R.string.register_submit_action)) },
                )
                Spacer(Modifier.height(verticalTopBottomPadding))
                // Extra bottom space equal to the navigation bar height lets the button scroll
                // clear of the system navigation bar.
                Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
            }
        }
    }
}

/**
 * Takes the current moment in the device's default time zone and moves it back 15 years with
 * Calendar.add, keeping the time of day, so the picker opens on that year. The value is not moved
 * to midnight.
 */
@OptIn(ExperimentalMaterial3Api::class)
private fun initialSelectedDate(): Long {
    val calendar = Calendar.getInstance()
    calendar.add(Calendar.YEAR, -15)
    return calendar.timeInMillis
}

// Only dates whose year lies at least 15 years back are selectable
@OptIn(ExperimentalMaterial3Api::class)
private fun datesYearsAgo(): SelectableDates {
    // startYear is read before the time zone is switched, so it is the current year in the
    // device's default zone minus 15. If the current year is Y, years up to Y − 15 pass the check.
    val calendar = Calendar.getInstance()
    val startYear = calendar.get(Calendar.YEAR) - 15
    // The picker's dates are UTC midnights, so their year is read in UTC.
    calendar.timeZone = TimeZone.getTimeZone("UTC")
    // Each call to datesYearsAgo creates its own Calendar, so two pickers built from separate
    // calls do not share one instance.
    return object : SelectableDates {
        /**
         * The shared Calendar reads the year of the UTC-midnight date in UTC. Each call overwrites
         * the Calendar's time, which is why the check can reuse one instance.
         */
        override fun isSelectableDate(utcTimeMillis: Long): Boolean {
            calendar.timeInMillis = utcTimeMillis
            // The comparison uses only the year. Every day of startYear is accepted, including
            // days later in that year than the same day 15 years ago, and there is no lower bound
            // on earlier years.
            return calendar.get(Calendar.YEAR) <= startYear
        }
        // Puts the same year bound on the picker's year list, so years that would contain no
        // selectable day are not offered.
        override fun isSelectableYear(year: Int): Boolean {
            return year <= startYear
        }
    }
}

/**
 * Design-time preview that fills every field except the passwords, which keep Input's own
 * defaults. Both callbacks do nothing, so interacting with the preview changes nothing.
 */
@Composable
@Preview
private fun RegisterPreview() {
    ValigateTheme {
        RegisterPane(
            state = RegisterViewModel.State(
                isSuccess = true,
                input = RegisterViewModel.Input(
                    firstName = "Jane",
                    lastName = "Doe",
                    emailAddress = "jane.doe@mail.example",
                    phoneNumber = "+0000000000",
                    dateOfBirth = LocalDate.of(1995, 1, 1).toString(),
                    sex = RegisterViewModel.Sex.MALE,
                )
            ),
            onInputChange = {},
            onClickSubmit = {},
        )
    }
}

/**
 * An exhaustive when over Sex with no else branch, so adding a Sex entry stops compilation here
 * until it is given a string resource. The annotation tells lint that the returned Int is a string
 * resource id.
 */
@StringRes
private fun RegisterViewModel.Sex.textRes(): Int {
    return when (this) {
        RegisterViewModel.Sex.MALE -> R.string.register_sex_male_value
        RegisterViewModel.Sex.FEMALE -> R.string.register_sex_female_value
        RegisterViewModel.Sex.OTHER -> R.string.register_sex_other_value
    }
}
