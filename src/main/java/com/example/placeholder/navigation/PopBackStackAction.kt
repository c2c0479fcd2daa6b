/*
 * Wraps a NavHostController as a zero-argument action that pops its back stack.
 */
package com.example.placeholder.navigation

import androidx.navigation.NavHostController
import kotlin.jvm.internal.AdaptedFunctionReference

internal class PopBackStackAction(receiver: Any) : AdaptedFunctionReference(
    0,
    receiver,
    NavHostController::class.java,
    "popBackStack",
    "popBackStack()Z",
    8,
), () -> Any? {
    private fun popBackStack() {
        (this.receiver as NavHostController).popBackStack()
    }

    /**
     * The Boolean that popBackStack returns is dropped.
     */
    override fun invoke() {
        popBackStack()
    }
}
