/*
 * Wraps Material3's OutlinedTextField with the app's defaults: it always fills the width, takes
 * its corner radius from a Dp token (AppRadius.Sm unless given), and builds its KeyboardOptions
 * from keyboardType and imeAction. Optional text slots get a Text only when their string is
 * non-empty. The caller owns the value: every edit goes back through onValueChange, and the field
 * keeps only the password visibility flag itself.
 */
package com.example.placeholder.ui.components.input

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp

import com.example.placeholder.ui.theme.AppRadius

/**
 * Outlined text field. A non-empty errorMessage is shown under the field and also marks it as an
 * error. A password field hides its text and puts a show/hide toggle in the trailing slot. The
 * keyboard action calls onEditingFinished, then onSubmit.
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    isError: Boolean = false,
    errorMessage: String = "",
    singleLine: Boolean = true,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isPassword: Boolean = false,
    showPasswordContentDescription: String = "",
    hidePasswordContentDescription: String = "",
    cornerRadius: Dp = AppRadius.Sm,
    onEditingFinished: (() -> Unit)? = null,
    onSubmit: (() -> Unit)? = null,
) {
    // Saved with rememberSaveable, so the shown or hidden choice survives a configuration change.
    // It starts hidden, and it has no effect unless isPassword is true.
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    // When isPassword is true this toggle replaces any trailingIcon the caller passed. The icon
    // and its description show what a press will do: while the text is visible it offers
    // VisibilityOff with the hide description, and while hidden it offers Visibility with the show
    // description.
    val passwordToggle: @Composable () -> Unit = {
        IconButton(onClick = { passwordVisible = !passwordVisible }) {
            Icon(
                imageVector = if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                contentDescription = if (passwordVisible) hidePasswordContentDescription else showPasswordContentDescription,
            )
        }
    }
    // An empty placeholder or errorMessage is passed as a null slot, so no empty Text is drawn.
    // The error state is on when either flag is set, so isError = false with errorMessage =
    // "Required" still marks the field and shows "Required" under it. The text is masked only when
    // isPassword is true and the toggle is off. Any IME action (Done, Next, Search and so on) runs
    // onEditingFinished first and then onSubmit, and skips whichever is null.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        readOnly = readOnly,
        label = { Text(label) },
        placeholder = placeholder.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
        leadingIcon = leadingIcon,
        trailingIcon = if (isPassword) passwordToggle else trailingIcon,
        supportingText = errorMessage.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
        isError = isError || errorMessage.isNotEmpty(),
        visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onEditingFinished?.invoke(); onSubmit?.invoke() }),
        singleLine = singleLine,
        shape = RoundedCornerShape(cornerRadius),
    )
}
