/*
 * Checks login fields: a phone needs 4 to 15 characters, all digits, and a password must not be
 * blank.
 */
package com.example.placeholder.validator

object AuthValidator {
    private const val MIN_PHONE_DIGITS = 4
    private const val MAX_PHONE_DIGITS = 15

    /**
     * isDigit also accepts non-ASCII Unicode digits, so "+1234" fails but Arabic-Indic numerals
     * pass.
     */
    fun isValidPhone(value: String): Boolean =
        value.length in MIN_PHONE_DIGITS..MAX_PHONE_DIGITS &&
                value.all { it.isDigit() }

    fun isValidPassword(value: String): Boolean =
        value.isNotBlank()
}
