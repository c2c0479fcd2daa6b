/*
 * Maps a list index to its item's key through key(items[index]).
 */
package com.example.placeholder.ui.screen

internal class StudentStateKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
