/*
 * Index-to-key adapter that applies key to items[index], so an index outside the list throws
 * IndexOutOfBoundsException.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.data.models.AssignedPlannedRouteSummary

internal class AssignedRoutesLazyItemKeyLookup(
    private val key: (AssignedPlannedRouteSummary) -> Any,
    private val items: List<AssignedPlannedRouteSummary>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
