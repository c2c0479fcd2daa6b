/*
 * No-argument action that calls refresh on the held AssignedRoutesViewModel each time it runs.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.viewmodel.AssignedRoutesViewModel

internal class AssignedRoutesRefreshAction(
    private val viewModel: AssignedRoutesViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
