/*
 * Function object that, when invoked, asks the given AuthViewModel to log out.
 */
package com.example.placeholder.navigation

import com.example.placeholder.viewmodel.AuthViewModel

internal class LogoutRef(private val viewModel: AuthViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
