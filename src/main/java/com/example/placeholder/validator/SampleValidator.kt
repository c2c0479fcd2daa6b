package com.example.placeholder.validator

object SampleValidator {
    // Valide si la chaîne de recherche est correcte
    fun validateQuery(value: String): Boolean {
        // Rejet si plus de 100 caractères après trim
        if (value.trim().length > 100) return false
        // Empty and blank queries pass; surrounding spaces don't count toward the limit.
        return true
    }
}
