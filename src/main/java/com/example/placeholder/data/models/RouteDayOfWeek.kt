/*
 * Seven serializable weekdays, Sunday first at ordinal zero, each encoded by its constant name.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class RouteDayOfWeek {
    Sunday,
    Monday,
    Tuesday,
    Wednesday,
    Thursday,
    Friday,
    Saturday,
}
