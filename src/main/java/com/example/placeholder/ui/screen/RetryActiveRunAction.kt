/*
 * Passes its single string argument unchanged to the view model's retry call, as a one-argument
 * callback.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.viewmodel.ActiveTransportRunViewModel

internal class RetryActiveRunAction(
    private val viewModel: ActiveTransportRunViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.retry(value)
    }
}
