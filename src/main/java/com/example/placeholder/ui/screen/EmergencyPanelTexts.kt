/*
 * Keeps the emergency panel's Arabic labels as reassignable composable lambdas that callers pass
 * into Material3 slots. The RowScope-receiver lambdas fit button content, and the two plain
 * lambdas fit a dialog's title and text. Each var is process-wide state, so reassigning one
 * changes every later composition that reads it.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object EmergencyPanelTexts {
  /**
   * Same retry label as noticeRetryButtonText; edit both to keep the text matching.
   */
  @JvmField
  internal var retryButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "إعادة المحاولة"
    )
  }

  @JvmField
  internal var cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "إلغاء"
    )
  }

  @JvmField
  internal var confirmDialogTitle: @Composable () -> Unit = {
    Text(
      text = "تأكيد بلاغ الطوارئ"
    )
  }

  /**
   * Tells the user, in the feminine form, to press for three seconds.
   */
  @JvmField
  internal var holdButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "طوارئ — اضغطي ٣ ثوانٍ"
    )
  }

  @JvmField
  internal var noticeRetryButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "إعادة المحاولة"
    )
  }

  @JvmField
  internal var confirmSendButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "تأكيد وإرسال"
    )
  }

  @JvmField
  internal var confirmDialogText: @Composable () -> Unit = {
    Text(text = "هل أنتِ متأكدة من إرسال بلاغ طوارئ إلى الإدارة؟")
  }
}
