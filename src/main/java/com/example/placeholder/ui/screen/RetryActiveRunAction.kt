package com.example.placeholder.ui.screen

import com.example.placeholder.viewmodel.ActiveTransportRunViewModel

private class RetryActiveRunAction(
    private val viewModel: ActiveTransportRunViewModel
) : (String) -> Unit {
    /**
     * Passes the string unchanged; each call triggers one retry.
     */
    override fun invoke(value: String) {
        viewModel.retry(value)
    }
}
