/*
 * Turns an item-based content-type lambda into an index-based one by reading items[index].
 */
package com.example.placeholder.ui.screen

internal class RunExceptionsContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
