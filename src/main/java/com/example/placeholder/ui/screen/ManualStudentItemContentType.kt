/*
 * Adapts a per-candidate content-type function to the index-based form a lazy list asks for,
 * looking each item up by position.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.data.models.ManualStudentCandidate

class ManualStudentItemContentType(
    private val contentType: (ManualStudentCandidate) -> Any?,
    private val items: List<ManualStudentCandidate>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
