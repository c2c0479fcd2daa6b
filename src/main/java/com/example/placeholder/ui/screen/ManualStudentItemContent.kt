/*
 * Renders one row of a lazy list of manual student candidates: the index picks a candidate, which
 * is drawn as a card.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.placeholder.data.models.ManualStudentCandidate
import com.example.placeholder.utils.AppLanguage

class ManualStudentItemContent(
    private val items: List<ManualStudentCandidate>,
    private val language: AppLanguage,
    private val onSelect: (ManualStudentCandidate) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val candidate = items[index]
        ManualStudentCandidateCard(
            candidate = candidate,
            language = language,
            onClick = { onSelect(candidate) }
        )
    }
}
