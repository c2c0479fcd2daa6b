/*
 * No-argument action that calls refresh on the held AssignedRouteDetailsViewModel each time it is
 * invoked.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.viewmodel.AssignedRouteDetailsViewModel

internal class AssignedRouteDetailsRefreshAction(
    private val viewModel: AssignedRouteDetailsViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
