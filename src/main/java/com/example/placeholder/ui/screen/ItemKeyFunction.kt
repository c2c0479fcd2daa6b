/*
 * Turns an item-based key lambda into an index-based one by passing items[index] to key.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.data.models.TransportRunSummary

internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<TransportRunSummary>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
