/*
 * No-argument action that calls clearError on the held AssignedRoutesViewModel whenever it is
 * invoked.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.viewmodel.AssignedRoutesViewModel

internal class AssignedRoutesClearErrorAction(
    private val viewModel: AssignedRoutesViewModel
) : () -> Unit {
    override fun invoke() = viewModel.clearError()
}
