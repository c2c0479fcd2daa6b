package com.example.placeholder.validator

object SampleValidator {
    // Checks that a search query is acceptable.
    fun validateQuery(value: String): Boolean {
        // Rejected when longer than 100 characters after trimming.
        if (value.trim().length > 100) return false
        // Empty and blank queries pass; surrounding spaces don't count toward the limit.
        return true
    }
}
