/*
 * Lets a DisposableEffect release the given view model by calling its dispose when the effect
 * leaves composition or its keys change.
 */
package com.example.placeholder.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import com.example.placeholder.viewmodel.StudentServicePointsViewModel

class StudentPointMapDisposable(
    private val model: StudentServicePointsViewModel
) : DisposableEffectResult {
    override fun dispose() {
        model.dispose()
    }
}
