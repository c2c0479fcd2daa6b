/*
 * Suspending extension that calls loadNextPage and returns Unit, dropping any result.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.viewmodel.AssignedRoutesViewModel

internal suspend fun AssignedRoutesViewModel.loadNextPageUnits() {
    loadNextPage()
}
