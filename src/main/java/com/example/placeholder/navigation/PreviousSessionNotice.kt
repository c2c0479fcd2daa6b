/*
 * Shows a warning-tone message that the previous session is unavailable, using the Arabic text for
 * ARABIC and English for every other language; a null host shows nothing.
 */
package com.example.placeholder.navigation

import com.example.placeholder.ui.components.feedback.AppMessageHostState
import com.example.placeholder.ui.components.feedback.AppMessageTone
import com.example.placeholder.utils.AppLanguage

suspend fun showPreviousSessionNotice(messageHost: AppMessageHostState?, language: AppLanguage) {
    messageHost?.show(
        if (language == AppLanguage.ARABIC) {
            "تعذر استخدام الجلسة السابقة. يُعاد التحقق من الحساب والمدرسة."
        } else {
            "The previous session is unavailable. Checking the account and school."
        },
        AppMessageTone.Warning
    )
}
