/*
 * Function object that, when invoked, calls openMain with the held navigation controller.
 */
package com.example.placeholder.navigation

import androidx.navigation.NavHostController

internal class OpenMainRef(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        openMain(navController)
    }
}
