/*
 * Plain value type describing one country choice for an input control.
 */
package com.example.placeholder.ui.components.input

data class CountryOption(
    val isoCode: String,
    val callingCode: String,
    val flag: String,
    val displayName: String
)
