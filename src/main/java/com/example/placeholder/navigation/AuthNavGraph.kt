/*
 * Registers the login destination in a navigation graph and picks which auth screen to draw from
 * the AuthViewModel state. The destination reads that state as Compose state, so each new value
 * recomposes it. A TenantSelection state shows the tenant picker, wired to selectTenant. Every
 * other state shows the login form, with error text split between a credential field and a server
 * field. Both take their text from authErrorMessage, which turns an AuthErrorKind into a localized
 * string. onAuthenticated is only handed on to LoginScreen as onLoginSuccess; this graph never
 * calls it itself.
 */
package com.example.placeholder.navigation

import androidx.compose.runtime.collectAsState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.example.placeholder.ui.components.input.CountryOption
import com.example.placeholder.ui.screen.auth.LoginScreen
import com.example.placeholder.ui.screen.auth.TenantSelectionScreen
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.Strings
import com.example.placeholder.viewmodel.AuthErrorKind
import com.example.placeholder.viewmodel.AuthUiState
import com.example.placeholder.viewmodel.AuthViewModel

fun NavGraphBuilder.authNavGraph(
    language: AppLanguage,
    authViewModel: AuthViewModel,
    onAuthenticated: () -> Unit,
) {
    composable(AppDestination.Login.route) {
        // Reading state.value inside the when makes this destination recompose whenever the view
        // model emits a new state.
        val state = authViewModel.state.collectAsState()
        // TenantSelection is the only state with its own screen; Loading, Error, Authenticated and
        // AuthenticatedOffline all fall through to the login form.
        when (val current = state.value) {
                is AuthUiState.TenantSelection -> {
                    // errorText stays null while errorKind is null, so a tenant list with no error
                    // shows no message.
                    TenantSelectionScreen(
                        tenants = current.tenants,
                        isLoading = current.isLoading,
                        onUseTenant = authViewModel::selectTenant,
                        errorText = current.errorKind?.let { authErrorMessage(it, language) },
                    )
                }

                else -> {
                    // onLogin gets its values as phone, password, countryCode and reorders them
                    // into login(countryCode, phone, password). For example,
                    // Error(INVALID_CREDENTIALS) sets credentialError and leaves serverError null.
                    // Error(TIMEOUT) does the reverse, with the text for "auth_timeout". Loading
                    // sets isLoading and leaves both errors null.
                    LoginScreen(
                        language = language,
                        initialCountry = CountryOption("SY", "+963", "🇸🇾", "سوريا"),
                        countries =
                            listOf(
                                CountryOption("SY", "+963", "🇸🇾", "سوريا"),
                                CountryOption("SA", "+966", "🇸🇦", "السعودية"),
                                CountryOption("AE", "+971", "🇦🇪", "الإمارات العربية المتحدة"),
                                CountryOption("KW", "+965", "🇰🇼", "الكويت"),
                                CountryOption("QA", "+974", "🇶🇦", "قطر"),
                                CountryOption("BH", "+973", "🇧🇭", "البحرين"),
                                CountryOption("OM", "+968", "🇴🇲", "عُمان"),
                            ),
                        onLogin = { phone, password, countryCode ->
                            authViewModel.login(countryCode, phone, password)
                        },
                        onLoginSuccess = onAuthenticated,
                        isLoading = current is AuthUiState.Loading,
                        credentialError =
                            when (current) {
                                is AuthUiState.Error ->
                                    if (current.kind == AuthErrorKind.INVALID_CREDENTIALS) {
                                        // This check and the one for serverError are exact
                                        // opposites, so at most one of the two error fields is
                                        // non-null.
                                        authErrorMessage(current.kind, language)
                                    } else {
                                        null
                                    }

                                else -> null
                            },
                        serverError =
                            when (current) {
                                is AuthUiState.Error ->
                                    if (current.kind != AuthErrorKind.INVALID_CREDENTIALS) {
                                        authErrorMessage(current.kind, language)
                                    } else {
                                        null
                                    }

                                else -> null
                            },
                        loginSucceeded = current is AuthUiState.Authenticated || current is AuthUiState.AuthenticatedOffline,
                    )
                }
            }
    }
}

/**
 * Maps each error kind to a string key, then resolves that key for the given language. The when is
 * used as an expression with no else, so a new AuthErrorKind value will not compile until it gets
 * a key here.
 */
private fun authErrorMessage(
    kind: AuthErrorKind,
    language: AppLanguage,
): String {
    val key =
        when (kind) {
            AuthErrorKind.INVALID_DATA -> "auth_invalid_data"
            AuthErrorKind.INVALID_CREDENTIALS -> "auth_invalid_credentials"
            AuthErrorKind.FORBIDDEN -> "auth_forbidden"
            AuthErrorKind.RATE_LIMITED -> "auth_rate_limited"
            AuthErrorKind.SERVER -> "auth_server"
            AuthErrorKind.TIMEOUT -> "auth_timeout"
            AuthErrorKind.OFFLINE -> "auth_offline"
            AuthErrorKind.SUPERVISOR_ROLE_REQUIRED -> "auth_supervisor_role_required"
            AuthErrorKind.UNKNOWN -> "auth_unknown"
        }
    // The key is looked up in Strings for the language that was passed in.
    return Strings.get(key, language)
}
