/*
 * Turns an item-based content-type lambda into an index-based one, reading items[index] before
 * calling contentType.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.data.models.TransportRunSummary

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<TransportRunSummary>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
