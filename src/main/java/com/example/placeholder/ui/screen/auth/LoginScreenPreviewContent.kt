/*
 * Holds preview lambdas that each render LoginScreen with one fixed set of arguments. All of them
 * share previewCountries as the country list and its first entry as the starting country. Each
 * variant changes the English baseline in one or two parameters.
 */
package com.example.placeholder.ui.screen.auth

import androidx.compose.runtime.Composable
import com.example.placeholder.utils.AppLanguage

/**
 * Preview variants of [LoginScreen] built from [previewCountries].
 * Parameters that are not listed keep their default values.
 */
object LoginScreenPreviewContent {

    /**
     * Every variant calls previewCountries.first(), which throws NoSuchElementException if that
     * list is empty. The no-op callbacks make login and login success do nothing.
     */
    val loginScreenEnglish: @Composable () -> Unit = {
        LoginScreen(
            language = AppLanguage.ENGLISH,
            initialCountry = previewCountries.first(),
            countries = previewCountries,
            onLogin = { _, _, _ -> },
            onLoginSuccess = {}
        )
    }

    /**
     * Same call as loginScreenEnglish except that language is AppLanguage.ARABIC, so the language
     * option can be compared on otherwise identical input.
     */
    val loginScreenArabic: @Composable () -> Unit = {
        LoginScreen(
            language = AppLanguage.ARABIC,
            initialCountry = previewCountries.first(),
            countries = previewCountries,
            onLogin = { _, _, _ -> },
            onLoginSuccess = {}
        )
    }

    /**
     * Passes exactly the arguments of loginScreenEnglish; the call itself sets no theme, so any
     * difference in how it renders must come from outside this lambda.
     */
    val loginScreenDark: @Composable () -> Unit = {
        LoginScreen(
            language = AppLanguage.ENGLISH,
            initialCountry = previewCountries.first(),
            countries = previewCountries,
            onLogin = { _, _, _ -> },
            onLoginSuccess = {}
        )
    }

    /**
     * Differs from loginScreenEnglish only in passing isLoading = true.
     */
    val loginScreenLoading: @Composable () -> Unit = {
        LoginScreen(
            language = AppLanguage.ENGLISH,
            initialCountry = previewCountries.first(),
            countries = previewCountries,
            onLogin = { _, _, _ -> },
            onLoginSuccess = {},
            isLoading = true
        )
    }

    /**
     * Sets initialPhoneError and initialPasswordError together with fixed texts, while isLoading
     * and serverError keep their defaults, so the two field messages appear on their own.
     */
    val loginScreenValidationPreview: @Composable () -> Unit = {
        LoginScreen(
            language = AppLanguage.ENGLISH,
            initialCountry = previewCountries.first(),
            countries = previewCountries,
            onLogin = { _, _, _ -> },
            onLoginSuccess = {},
            initialPhoneError = "Phone validation preview",
            initialPasswordError = "Password validation preview"
        )
    }

    /**
     * Adds only serverError to the English baseline; both initial field error parameters stay at
     * their defaults.
     */
    val loginScreenServerErrorPreview: @Composable () -> Unit = {
        LoginScreen(
            language = AppLanguage.ENGLISH,
            initialCountry = previewCountries.first(),
            countries = previewCountries,
            onLogin = { _, _, _ -> },
            onLoginSuccess = {},
            serverError = "Server error preview"
        )
    }
}
