package com.example.placeholder.ui.screen.auth

import androidx.compose.runtime.Composable
import com.example.placeholder.utils.AppLanguage

/**
 * Preview variants of [LoginScreen] built from [previewCountries].
 * Parameters that are not listed keep their default values.
 */
object ComposableSingletons {

    /**
     * Every variant calls previewCountries.first(), which throws NoSuchElementException if that
     * list is empty. The no-op callbacks make login and forgot-password clicks do nothing.
     */
    val loginScreenEnglish: @Composable () -> Unit = {
        LoginScreen(
            selectedLanguage = AppLanguage.ENGLISH,
            selectedCountry = previewCountries.first(),
            countryOptions = previewCountries,
            onLoginClick = { _, _, _ -> },
            onForgotPasswordClick = {}
        )
    }

    /**
     * Same as loginScreenEnglish except for AppLanguage.ARABIC.
     */
    val loginScreenArabic: @Composable () -> Unit = {
        LoginScreen(
            selectedLanguage = AppLanguage.ARABIC,
            selectedCountry = previewCountries.first(),
            countryOptions = previewCountries,
            onLoginClick = { _, _, _ -> },
            onForgotPasswordClick = {}
        )
    }

    /**
     * Passes exactly the same arguments as loginScreenEnglish.
     */
    val loginScreenEnglishAlt: @Composable () -> Unit = {
        LoginScreen(
            selectedLanguage = AppLanguage.ENGLISH,
            selectedCountry = previewCountries.first(),
            countryOptions = previewCountries,
            onLoginClick = { _, _, _ -> },
            onForgotPasswordClick = {}
        )
    }

    /**
     * Differs from loginScreenEnglish only in passing isLoadingCountries = true.
     */
    val loginScreenWithFlag: @Composable () -> Unit = {
        LoginScreen(
            selectedLanguage = AppLanguage.ENGLISH,
            selectedCountry = previewCountries.first(),
            countryOptions = previewCountries,
            onLoginClick = { _, _, _ -> },
            onForgotPasswordClick = {},
            isLoadingCountries = true
        )
    }

    /**
     * Sets the phone and password validation errors together, both as fixed literal text.
     */
    val loginScreenValidationPreview: @Composable () -> Unit = {
        LoginScreen(
            selectedLanguage = AppLanguage.ENGLISH,
            selectedCountry = previewCountries.first(),
            countryOptions = previewCountries,
            onLoginClick = { _, _, _ -> },
            onForgotPasswordClick = {},
            phoneValidationError = "Phone validation preview",
            passwordValidationError = "Password validation preview"
        )
    }

    /**
     * Only serverError is set, so both validation errors keep their defaults.
     */
    val loginScreenServerErrorPreview: @Composable () -> Unit = {
        LoginScreen(
            selectedLanguage = AppLanguage.ENGLISH,
            selectedCountry = previewCountries.first(),
            countryOptions = previewCountries,
            onLoginClick = { _, _, _ -> },
            onForgotPasswordClick = {},
            serverError = "Server error preview"
        )
    }
}
