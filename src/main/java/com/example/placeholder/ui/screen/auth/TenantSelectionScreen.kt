/*
 * Renders the school choice that follows a multi-school sign-in inside AuthLayoutView: a centred
 * heading, one outlined button per tenant, then an optional progress bar and error line. The
 * caller owns the loading and error state. A button press only reports that tenant's id through
 * onUseTenant. Each button gets enabled = !isLoading, so its enabled state follows the caller's
 * loading flag.
 */
package com.example.placeholder.ui.screen.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection

import com.example.placeholder.data.auth.AuthTenant
import com.example.placeholder.ui.components.button.AppButton
import com.example.placeholder.ui.components.button.AppButtonVariant
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.ui.view.AuthLayoutView
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.Strings

/**
 * Shown in place of the login form when the account belongs to several schools; each school is one
 * button that calls onUseTenant with its id. The caller passes no language, so it is read from the
 * layout direction, which only Arabic sets to right-to-left.
 */
@Composable
fun TenantSelectionScreen(
    tenants: List<AuthTenant>,
    isLoading: Boolean,
    onUseTenant: (tenantId: String) -> Unit,
    errorText: String?,
) {
    // Any left-to-right direction counts as English, whatever the locale, so both the logo
    // description and the heading follow the direction set higher in the tree rather than a
    // passed-in language.
    val language = if (LocalLayoutDirection.current == LayoutDirection.Rtl) AppLanguage.ARABIC else AppLanguage.ENGLISH
    AuthLayoutView(logoDescription = Strings.get("app_logo", language)) {
        // The heading is picked inline from two literals, while the logo description goes through
        // Strings.
        Text(
            text = if (language == AppLanguage.ARABIC) "اختاري المدرسة" else "Choose a school",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Column(
            modifier = Modifier.padding(top = AppSpacing.Xxl),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.Md),
        ) {
            // An empty tenants list leaves only the heading and any progress or error. Each
            // onClick lambda captures its own tenant, so a tap reports that tenant's id.
            tenants.forEach { tenant ->
                AppButton(
                    text = tenant.displaySchoolName,
                    onClick = { onUseTenant(tenant.tenantId) },
                    variant = AppButtonVariant.Outline,
                    enabled = !isLoading,
                )
            }
            // Both the progress bar and the error sit below the buttons, inside the same spaced
            // column.
            if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // A null errorText draws nothing. An empty string still adds an empty Text and its
            // spacing.
            errorText?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
