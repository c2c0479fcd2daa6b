/*
 * Maps a lazy-list index to a key by applying the key function to the route at that index.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.data.models.AssignedPlannedRouteSummary

internal class AssignedRoutesItemKeyLookup(
    private val key: (AssignedPlannedRouteSummary) -> Any,
    private val items: List<AssignedPlannedRouteSummary>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
