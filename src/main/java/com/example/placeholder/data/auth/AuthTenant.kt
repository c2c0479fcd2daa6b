/*
 * Serializable tenant record whose list fields default to empty when absent from input.
 */
package com.example.placeholder.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthTenant(
    val tenantId: String,
    val schoolName: String? = null,
    val roles: List<String> = emptyList(),
    val permissions: List<String> = emptyList()
) {
    /**
     * Trims the school name, so null, empty or whitespace-only names all yield the fixed fallback
     * label.
     */
    val displaySchoolName: String
        get() = schoolName?.trim()?.takeIf { it.isNotEmpty() } ?: "مدرسة غير مسماة"
}
