/*
 * Possible outcomes of an app update check, from none to required; unlike the other models, it has
 * no serialization annotation.
 */
package com.example.placeholder.data.models

enum class MobileAppUpdateDecision {
    None,
    Optional,
    Required
}
