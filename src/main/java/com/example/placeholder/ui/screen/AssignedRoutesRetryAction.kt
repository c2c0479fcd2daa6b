/*
 * Retrying here means calling refresh on the held AssignedRoutesViewModel each time the action is
 * invoked.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.viewmodel.AssignedRoutesViewModel

internal class AssignedRoutesRetryAction(
    private val viewModel: AssignedRoutesViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
