/*
 * Function object that, when invoked, asks the given AuthViewModel to retry the saved session.
 */
package com.example.placeholder.navigation

import com.example.placeholder.viewmodel.AuthViewModel

internal class RetrySavedSessionRef(private val viewModel: AuthViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retrySavedSession()
    }
}
