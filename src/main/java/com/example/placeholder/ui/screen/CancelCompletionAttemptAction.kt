/*
 * Wraps the view model's cancelCompletionAttempt call in a reusable no-argument function object
 * for UI callbacks.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.viewmodel.ActiveTransportRunViewModel

internal class CancelCompletionAttemptAction(
    private val viewModel: ActiveTransportRunViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelCompletionAttempt()
    }
}
