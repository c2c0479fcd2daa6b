/*
 * Maps a lazy-list index to a content type by applying contentType to the route there, and passes
 * a null result through unchanged.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.data.models.AssignedPlannedRouteSummary

internal class AssignedRoutesItemTypeLookup(
    private val contentType: (AssignedPlannedRouteSummary) -> Any?,
    private val items: List<AssignedPlannedRouteSummary>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
