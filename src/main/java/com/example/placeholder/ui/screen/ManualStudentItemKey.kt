/*
 * Adapts a per-candidate key function to an index-based key lookup; each index must be valid for
 * items.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.data.models.ManualStudentCandidate

class ManualStudentItemKey(
    private val key: (ManualStudentCandidate) -> Any,
    private val items: List<ManualStudentCandidate>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
