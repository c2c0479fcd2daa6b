/*
 * Calls refresh on the held AssignedRoutesViewModel when invoked, which is the same call
 * AssignedRoutesRefreshAction makes.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.viewmodel.AssignedRoutesViewModel

internal class AssignedRoutesReloadAction(
    private val viewModel: AssignedRoutesViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
