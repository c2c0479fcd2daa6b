/*
 * Renders a single-line phone number field by wrapping AppTextField with a country selector button
 * and digit filtering. The selected country's calling code is normalized into a display string,
 * and every edit passes through sanitize before reaching onValueChange. The selector composable is
 * built once per composition and handed to exactly one of AppTextField's icon slots, chosen by the
 * ambient layout direction.
 */
package com.example.placeholder.ui.components.input

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.example.placeholder.ui.theme.AppRadius

@Composable
fun AppPhoneTextField(
    value: String,
    onValueChange: (String) -> Unit,
    selectedCountry: CountryOption,
    onCountryClick: () -> Unit,
    label: String,
    placeholder: String,
    modifier: Modifier = Modifier,
    leadingIcon: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    errorMessage: String = "",
    cornerRadius: Dp = AppRadius.Sm,
    enabled: Boolean = true,
    sanitize: (String) -> String = { input -> input.filter { it.isDigit() } },
    onEditingFinished: (() -> Unit)? = null,
) {
    // Read here, outside the selector's own provider, so this holds the screen's real direction
    // rather than the forced Ltr.
    val layoutDirection = LocalLayoutDirection.current
    // Trims the code and adds a missing plus sign, so "44" becomes "+44", " +1 " becomes "+1", and
    // a blank code shows nothing.
    val dialCode = selectedCountry.callingCode.trim().let {
        if (it.isEmpty()) "" else if (it.startsWith("+")) it else "+$it"
    }
    // Keyed on both callbacks, so the wrapper is rebuilt only when either changes; with the
    // default sanitize, "+1 (555)" reaches onValueChange as "1555".
    val onValueChangeSanitized = remember(onValueChange, sanitize) {
        { input: String -> onValueChange(sanitize(input)) }
    }

    val countrySelector: @Composable () -> Unit = {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Row {
                TextButton(
                    onClick = onCountryClick,
                    modifier = Modifier.padding(start = 2.dp),
                    enabled = enabled,
                    contentPadding = PaddingValues(horizontal = 6.dp),
                ) {
                    Row {
                        Text(selectedCountry.flag)
                        Text(
                            text = dialCode,
                            modifier = Modifier.padding(start = 4.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        // The country's display name serves as the description, so accessibility
                        // services announce the selected country.
                        Icon(
                            imageVector = Icons.Default.ArrowDropDown,
                            contentDescription = selectedCountry.displayName,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The caller's leadingIcon is drawn after the country button inside this row, not
                // in AppTextField's own icon slot.
                leadingIcon?.invoke()
            }
        }
    }

    // The country selector always sits at the start edge: leading in LTR, trailing in RTL.
    AppTextField(
        value = value,
        onValueChange = onValueChangeSanitized,
        label = label,
        placeholder = placeholder,
        leadingIcon = countrySelector.takeIf { layoutDirection == LayoutDirection.Ltr },
        trailingIcon = countrySelector.takeIf { layoutDirection == LayoutDirection.Rtl },
        keyboardType = KeyboardType.Phone,
        isError = isError,
        errorMessage = errorMessage,
        singleLine = true,
        enabled = enabled,
        cornerRadius = cornerRadius,
        modifier = modifier,
        onEditingFinished = onEditingFinished,
    )
}
