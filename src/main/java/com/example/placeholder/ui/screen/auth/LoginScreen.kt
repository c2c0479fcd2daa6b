/*
 * Renders a login form inside AuthLayoutView, keeps all input and error state local, and hands
 * only locally validated phone, password and trimmed calling code to onLogin. The caller drives
 * the backend side through isLoading, credentialError, serverError and loginSucceeded, which
 * effects turn into a password error, a retryable snackbar and a single onLoginSuccess call.
 * validatePhone and validatePassword write the error strings the fields display, and submitLogin
 * runs both before deciding whether to call onLogin. The chosen country is kept as an
 * isoCode:callingCode key and resolved back to an option on each composition.
 */
package com.example.placeholder.ui.screen.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.example.placeholder.settings.ThemeMode
import com.example.placeholder.ui.components.button.AppPrimaryButton
import com.example.placeholder.ui.components.feedback.AppMessageTone
import com.example.placeholder.ui.components.feedback.LocalAppMessageHost
import com.example.placeholder.ui.components.input.AppPhoneTextField
import com.example.placeholder.ui.components.input.AppTextField
import com.example.placeholder.ui.components.input.CountryOption
import com.example.placeholder.ui.components.input.CountryPickerSheet
import com.example.placeholder.ui.theme.AppRadius
import com.example.placeholder.ui.theme.PlaceholderTheme
import com.example.placeholder.ui.view.AuthLayoutView
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.Strings
import com.example.placeholder.validator.AuthValidator

/**
 * Two sample countries shared by every preview below, each of which passes the first one as
 * initialCountry.
 */
internal val previewCountries = listOf(
    CountryOption("AA", "+111", "🌐", "Country A"),
    CountryOption("BB", "+222", "🌐", "Country B")
)

/**
 * Login screen with a phone field, a password field and a country picker.
 * All validation is performed internally. The app only provides the country list
 * and receives validated data through [onLogin].
 *
 * @param language Current application language used for labels and validation messages.
 * @param countries Countries available in the country picker.
 * @param initialCountry Country selected initially in the phone field.
 * @param onLogin Called only after phone and password pass local validation.
 * @param onLoginSuccess Called once when [loginSucceeded] becomes true.
 * @param loginSucceeded Set true only after the backend accepts the credentials.
 * @param credentialError Wrong phone/password returned by backend, shown on the password field.
 * @param serverError Generic backend/network failure shown as retryable snackbar.
 */
@Composable
fun LoginScreen(
    language: AppLanguage,
    initialCountry: CountryOption,
    countries: List<CountryOption>,
    onLogin: (phone: String, password: String, countryCode: String) -> Unit,
    onLoginSuccess: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    credentialError: String? = null,
    serverError: String? = null,
    loginSucceeded: Boolean = false,
    initialPhoneError: String = "",
    initialPasswordError: String = ""
) {
    var phone by rememberSaveable { mutableStateOf("") }
    // Unlike the phone, the password is held with plain remember, so it is cleared when the screen
    // is recreated while the phone survives.
    var password by remember { mutableStateOf("") }
    // The initial error parameters only seed these values, because rememberSaveable has no keys;
    // later changes to initialPhoneError or initialPasswordError are ignored.
    var phoneError by rememberSaveable { mutableStateOf(initialPhoneError) }
    var passwordError by rememberSaveable { mutableStateOf(initialPasswordError) }
    // Storing the string key rather than the CountryOption lets the choice be saved as a plain
    // string; it is resolved back through normalizedCountries below.
    var selectedCountryKey by rememberSaveable { mutableStateOf(initialCountry.stableKey()) }
    var showCountryPicker by rememberSaveable { mutableStateOf(false) }
    // Guards onLoginSuccess so it fires once for each period in which loginSucceeded stays true.
    var didNotifySuccess by rememberSaveable { mutableStateOf(false) }
    // Set on the first accepted submit and never reset, so the welcome message appears only if the
    // user submitted here; a screen entered with loginSucceeded already true still calls
    // onLoginSuccess, but silently.
    var userInitiatedLogin by rememberSaveable { mutableStateOf(false) }

    val keyboard = LocalSoftwareKeyboardController.current
    val messages = LocalAppMessageHost.current
    // initialCountry goes first so distinctBy keeps it over a duplicate in countries and it can
    // always be resolved, even when countries is empty; for example, AA:+111 plus [AA:+111,
    // BB:+222] gives [AA, BB].
    val normalizedCountries = remember(initialCountry, countries) {
        (listOf(initialCountry) + countries).distinctBy { it.stableKey() }
    }
    // Falls back to initialCountry when the saved key is no longer present, for example after the
    // countries list changes.
    val selectedCountry = normalizedCountries.firstOrNull { it.stableKey() == selectedCountryKey } ?: initialCountry

    // The blank check comes first, so empty or whitespace input reports phone_required rather than
    // phone_invalid; an empty error string means the phone is valid.
    fun validatePhone(): Boolean {
        phoneError = when {
            phone.isBlank() -> Strings.get("phone_required", language)
            !AuthValidator.isValidPhone(phone) -> Strings.get("phone_invalid", language)
            else -> ""
        }
        return phoneError.isEmpty()
    }

    // Every failure of isValidPassword maps to the single password_required message.
    fun validatePassword(): Boolean {
        passwordError = if (AuthValidator.isValidPassword(password)) "" else Strings.get("password_required", language)
        return passwordError.isEmpty()
    }

    // Both validators run before the check instead of inside a short-circuiting condition, so both
    // fields show their errors at once; the keyboard is hidden even when submission is refused.
    fun submitLogin() {
        val phoneIsValid = validatePhone()
        val passwordIsValid = validatePassword()
        keyboard?.hide()
        // The isLoading check blocks a second submit, such as the Done key or Retry, while a
        // request is pending.
        if (phoneIsValid && passwordIsValid && !isLoading) {
            userInitiatedLogin = true
            // Only the calling code is trimmed, so " +111 " becomes "+111"; the phone is passed
            // exactly as typed.
            onLogin(phone, password, selectedCountry.callingCode.trim())
        }
    }

    // When loginSucceeded returns to false, the flag resets so a later success can notify again.
    // The flag is set before the message is shown so that a restart of this effect cannot repeat
    // it. Typical trace: submit sets userInitiatedLogin (reset branch), then the caller sets
    // loginSucceeded, which shows Welcome and calls onLoginSuccess.
    LaunchedEffect(loginSucceeded, userInitiatedLogin) {
        if (!loginSucceeded) didNotifySuccess = false
        else if (!didNotifySuccess) {
            didNotifySuccess = true
            if (userInitiatedLogin) messages?.show(
                if (language == AppLanguage.ARABIC) "مرحباً" else "Welcome",
                AppMessageTone.Success
            )
            onLoginSuccess()
        }
    }

    // Credential errors go to the password field; server errors are shown as a retryable message.
    LaunchedEffect(credentialError) { credentialError?.let { passwordError = it } }
    // The snackbar's Retry outlives the composition that showed it, so it submits with the
    // country and loading state of the latest one.
    val latestSubmitLogin by rememberUpdatedState { submitLogin() }
    LaunchedEffect(serverError) {
        // A null or blank error shows nothing, and the same non-blank string passed again does not
        // re-show, because the effect key is unchanged.
        val message = serverError?.takeIf(String::isNotBlank) ?: return@LaunchedEffect
        val result = messages?.show(
            message,
            AppMessageTone.Error,
            actionLabel = if (language == AppLanguage.ARABIC) "إعادة المحاولة" else "Retry"
        )
        // Only a tap on Retry resubmits, and it goes through full validation again; dismissal or
        // timeout does nothing.
        if (result == SnackbarResult.ActionPerformed) {
            latestSubmitLogin()
        }
    }

    // Strings are looked up on every composition, so switching language updates all labels without
    // resetting the field state.
    AuthLayoutView(modifier = modifier, logoDescription = Strings.get("app_logo", language)) {
        Text(Strings.get("welcome", language), Modifier.fillMaxWidth(), MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        Text(Strings.get("login_subtitle", language), Modifier.fillMaxWidth().padding(top = 8.dp), MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(30.dp))

        // Typing clears an existing phone error at once, and validatePhone runs again when editing
        // finishes.
        AppPhoneTextField(
            value = phone,
            onValueChange = { phone = it; if (phoneError.isNotEmpty()) phoneError = "" },
            selectedCountry = selectedCountry,
            onCountryClick = { showCountryPicker = true },
            label = Strings.get("phone_label", language),
            placeholder = Strings.get("phone_placeholder", language),
            isError = phoneError.isNotEmpty(),
            errorMessage = phoneError,
            cornerRadius = AppRadius.Lg,
            enabled = !isLoading,
            onEditingFinished = { validatePhone() }
        )
        Spacer(Modifier.height(18.dp))

        // The Done key's onSubmit goes through the same submitLogin as the button, so validation
        // and the loading guard apply equally.
        AppTextField(
            value = password,
            onValueChange = { password = it; if (passwordError.isNotEmpty()) passwordError = "" },
            label = Strings.get("password_label", language),
            placeholder = Strings.get("password_placeholder", language),
            singleLine = true,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
            isError = passwordError.isNotEmpty(),
            errorMessage = passwordError,
            isPassword = true,
            cornerRadius = AppRadius.Lg,
            enabled = !isLoading,
            showPasswordContentDescription = Strings.get("show_password", language),
            hidePasswordContentDescription = Strings.get("hide_password", language),
            onEditingFinished = { validatePassword() },
            onSubmit = { submitLogin() }
        )

        // This inline copy of serverError stays visible for as long as the caller keeps passing
        // it, independent of the snackbar.
        serverError?.takeIf(String::isNotBlank)?.let { message ->
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), Arrangement.Center, Alignment.CenterVertically) {
                // The content description is null because the text beside the icon carries the
                // message.
                Icon(Icons.Default.Error, null, tint = MaterialTheme.colorScheme.error)
                Text(message, Modifier.padding(start = 4.dp), MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            }
        }
        Spacer(Modifier.height(30.dp))

        // Non-blank fields only enable the button; submitLogin still validates and can refuse the
        // submit, leaving errors shown.
        AppPrimaryButton(
            text = Strings.get("login_button", language),
            onClick = { submitLogin() },
            enabled = phone.isNotBlank() && password.isNotBlank() && !isLoading,
            isLoading = isLoading,
            loadingText = Strings.get("login_loading", language),
            cornerRadius = AppRadius.Lg
        )
    }

    if (showCountryPicker) {
        // The sheet lists the raw countries rather than normalizedCountries, so initialCountry
        // appears there only if it is in countries.
        CountryPickerSheet(
            countries = countries,
            title = Strings.get("select_country", language),
            searchPlaceholder = Strings.get("country_search", language),
            onCountrySelected = { selectedCountryKey = it.stableKey(); showCountryPicker = false },
            onDismiss = { showCountryPicker = false }
        )
    }
}

/**
 * Combining the ISO code and the calling code keeps two options with the same ISO code but
 * different calling codes distinct, such as "AA:+111".
 */
private fun CountryOption.stableKey(): String = "$isoCode:$callingCode"

@Preview
@Composable
private fun LoginPreview() {
    // Default empty form in the light theme with English strings.
    PlaceholderTheme(ThemeMode.LIGHT) {
        LoginScreen(
            language = AppLanguage.ENGLISH,
            initialCountry = previewCountries.first(),
            countries = previewCountries,
            onLogin = { _, _, _ -> },
            onLoginSuccess = {}
        )
    }
}

@Preview
@Composable
private fun LoginRtlPreview() {
    // Same empty form rendered with Arabic strings.
    PlaceholderTheme(ThemeMode.LIGHT) {
        LoginScreen(
            language = AppLanguage.ARABIC,
            initialCountry = previewCountries.first(),
            countries = previewCountries,
            onLogin = { _, _, _ -> },
            onLoginSuccess = {}
        )
    }
}

@Preview
@Composable
private fun LoginDarkPreview() {
    // Empty form in the dark theme.
    PlaceholderTheme(ThemeMode.DARK) {
        LoginScreen(
            language = AppLanguage.ENGLISH,
            initialCountry = previewCountries.first(),
            countries = previewCountries,
            onLogin = { _, _, _ -> },
            onLoginSuccess = {}
        )
    }
}

@Preview
@Composable
private fun LoginLoadingPreview() {
    PlaceholderTheme(ThemeMode.LIGHT) {
        // isLoading is true, so both fields and the button are disabled and the button shows its
        // loading text.
        LoginScreen(
            language = AppLanguage.ENGLISH,
            initialCountry = previewCountries.first(),
            countries = previewCountries,
            onLogin = { _, _, _ -> },
            onLoginSuccess = {},
            isLoading = true
        )
    }
}

@Preview
@Composable
private fun LoginValidationPreview() {
    PlaceholderTheme(ThemeMode.LIGHT) {
        // Errors come from the initial parameters, so they appear before any input or validation.
        LoginScreen(
            language = AppLanguage.ENGLISH,
            initialCountry = previewCountries.first(),
            countries = previewCountries,
            onLogin = { _, _, _ -> },
            onLoginSuccess = {},
            initialPhoneError = "Please enter a valid phone number first",
            initialPasswordError = "Password must be at least 6 characters"
        )
    }
}

@Preview
@Composable
private fun LoginServerErrorPreview() {
    PlaceholderTheme(ThemeMode.LIGHT) {
        // A non-blank serverError shows the inline error row beneath the password field.
        LoginScreen(
            language = AppLanguage.ENGLISH,
            initialCountry = previewCountries.first(),
            countries = previewCountries,
            onLogin = { _, _, _ -> },
            onLoginSuccess = {},
            serverError = "Unable to connect. Please try again."
        )
    }
}
