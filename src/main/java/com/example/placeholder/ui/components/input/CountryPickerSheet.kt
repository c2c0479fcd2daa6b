/*
 * Lets the user pick a country from a modal bottom sheet that has a title, a search field and a
 * lazily drawn list. Each recomposition filters the full countries list against the saved query,
 * so the list follows every keystroke. Tapping a row hands that CountryOption to onCountrySelected
 * and does not call onDismiss, so closing the sheet after a pick is up to the caller.
 */
package com.example.placeholder.ui.components.input

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.example.placeholder.ui.theme.AppSpacing

/**
 * Bottom sheet listing the countries; the search matches the name, the ISO code or the calling
 * code, ignoring case.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CountryPickerSheet(
    countries: List<CountryOption>,
    title: String,
    searchPlaceholder: String,
    onCountrySelected: (CountryOption) -> Unit,
    onDismiss: () -> Unit,
) {
    // The search text is saved with rememberSaveable, so the filter stays the same across a
    // configuration change.
    var query by rememberSaveable { mutableStateOf("") }
    // The query is trimmed and then matched with contains, so a blank query keeps every country. A
    // query of " 44 " becomes "44" and matches any option whose name, ISO code or calling code
    // contains "44".
    val shown = countries.filter { country ->
        listOf(country.displayName, country.isoCode, country.callingCode).any { it.contains(query.trim(), ignoreCase = true) }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = AppSpacing.Xxl),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        // The search field is the shared AppTextField, with the placeholder text used as its
        // label.
        AppTextField(
            value = query,
            onValueChange = { query = it },
            label = searchPlaceholder,
            modifier = Modifier.padding(horizontal = AppSpacing.Xxl, vertical = AppSpacing.Md),
        )
        LazyColumn {
            // LazyColumn keys must be unique, so the list must not hold two options with the same
            // ISO code and calling code. The key also keeps a row's identity while the filter adds
            // or removes the rows around it.
            items(shown, key = { "${it.isoCode}:${it.callingCode}" }) { country ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onCountrySelected(country) }
                        .padding(horizontal = AppSpacing.Xxl, vertical = AppSpacing.Md),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.Md),
                ) {
                    Text(country.flag)
                    // weight(1f) gives the name all the width left over, which pushes the calling
                    // code to the end of the row.
                    Text(country.displayName, modifier = Modifier.weight(1f))
                    Text(country.callingCode, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
