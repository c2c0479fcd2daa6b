/*
 * Binds one run to the route callback, passing its id and then its serviceDate when invoked.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.data.models.TransportRunSummary

internal class ShowRouteAction(
    private val onShowRoute: (String, String) -> Unit,
    private val run: TransportRunSummary,
) : () -> Unit {
    override operator fun invoke() {
        onShowRoute(run.id, run.serviceDate)
    }
}
