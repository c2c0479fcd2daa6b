/*
 * Serializable order sources, encoded by name, so renaming a constant changes its encoded form.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class OperationalOrderSource {
    Unplanned,
    Approximate,
    Learned
}
