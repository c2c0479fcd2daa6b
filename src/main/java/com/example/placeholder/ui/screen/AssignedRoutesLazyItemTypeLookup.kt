/*
 * Index-to-content-type adapter that looks up items[index] and returns whatever contentType gives
 * for it, null included.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.data.models.AssignedPlannedRouteSummary

internal class AssignedRoutesLazyItemTypeLookup(
    private val contentType: (AssignedPlannedRouteSummary) -> Any?,
    private val items: List<AssignedPlannedRouteSummary>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
