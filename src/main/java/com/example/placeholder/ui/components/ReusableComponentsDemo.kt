/*
 * Lays out the shared input fields and buttons in one scrollable column so their states can be
 * seen side by side, and previews that layout under light, dark and right-to-left settings.
 * ReusableComponentsDemo owns the only mutable state, the phone and password strings, which are
 * remembered across recompositions and written back through each field's onValueChange callback.
 * The three previews wrap the same demo in PlaceholderTheme and differ only in ThemeMode or layout
 * direction.
 */
package com.example.placeholder.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.example.placeholder.settings.ThemeMode
import com.example.placeholder.ui.components.button.AppPrimaryButton
import com.example.placeholder.ui.components.button.AppSecondaryButton
import com.example.placeholder.ui.components.input.AppPhoneTextField
import com.example.placeholder.ui.components.input.AppTextField
import com.example.placeholder.ui.components.input.CountryOption
import com.example.placeholder.ui.theme.PlaceholderTheme

/**
 * Demonstrates how the reusable components are composed into a screen-sized layout.
 *
 * This composable does not define any routes or navigation entry points.
 */
@Composable
fun ReusableComponentsDemo(modifier: Modifier = Modifier) {
    // Both strings start empty and survive recomposition through remember, but are lost when the
    // demo leaves the composition.
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Scroll comes before padding in the modifier chain, so the 16dp padding sits inside the
    // scrollable content and scrolls with it, and the 16dp spacing separates each pair of
    // children.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The country is a fixed CountryOption and the click handler does nothing, so only the
        // typed number changes; the same errorMessage is passed whatever the input is.
        AppPhoneTextField(
            value = phone,
            onValueChange = { phone = it },
            selectedCountry = CountryOption("XX", "+000", "🌐", "Example country"),
            onCountryClick = {},
            label = "Phone number",
            placeholder = "000000000",
            enabled = true,
            errorMessage = "Example validation message",
        )

        // Typed text goes into the password state, and the two content descriptions give the show
        // and hide toggle its accessible labels.
        AppTextField(
            value = password,
            onValueChange = { password = it },
            label = "Password",
            placeholder = "Enter a password",
            leadingIcon = {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                )
            },
            isPassword = true,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
            showPasswordContentDescription = "Show password",
            hidePasswordContentDescription = "Hide password",
        )

        // The value is a constant and the empty onValueChange drops edits, so with readOnly set
        // this field shows a filled, non-editable state.
        AppTextField(
            value = "sample@example.invalid",
            onValueChange = { },
            label = "Email",
            leadingIcon = {
                Icon(
                    imageVector = Icons.Filled.Email,
                    contentDescription = null,
                )
            },
            keyboardType = KeyboardType.Email,
            readOnly = true,
        )

        // The three primary buttons show the default, loading and disabled states in turn, each
        // with an onClick that does nothing.
        AppPrimaryButton(
            text = "Primary action",
            onClick = {},
        )

        AppPrimaryButton(
            text = "Primary action",
            onClick = {},
            isLoading = true,
            loadingText = "Loading",
        )

        AppPrimaryButton(
            text = "Disabled action",
            onClick = {},
            enabled = false,
        )

        // The secondary button takes its text through label, not text as the primary button does.
        AppSecondaryButton(
            label = "Secondary action",
            onClick = {},
        )
    }
}

/**
 * The light and dark previews differ only in the ThemeMode passed to PlaceholderTheme.
 */
@Preview
@Composable
private fun ReusableComponentsStatesPreview() {
    PlaceholderTheme(ThemeMode.LIGHT) {
        ReusableComponentsDemo()
    }
}

@Preview
@Composable
private fun ReusableComponentsDarkPreview() {
    PlaceholderTheme(ThemeMode.DARK) {
        ReusableComponentsDemo()
    }
}

@Preview
@Composable
private fun ReusableComponentsRtlPreview() {
    // The direction override sits inside the theme, so the theme itself is applied as usual and
    // only the demo's layout is mirrored.
    PlaceholderTheme(ThemeMode.LIGHT) {
        // Renders the components with right-to-left layout direction
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            ReusableComponentsDemo()
        }
    }
}
