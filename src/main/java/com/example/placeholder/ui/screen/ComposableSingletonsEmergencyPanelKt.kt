package com.example.placeholder.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEmergencyPanelKt {
  /**
   * Same retry label as lambda79463292; edit both to keep the text matching.
   */
  @JvmField
  internal var lambda1356493433: @Composable RowScope.() -> Unit = {
    Text(
      text = ("إعادة المحاولة")
    )
  }

  @JvmField
  internal var lambda1872971174: @Composable RowScope.() -> Unit = {
    Text(
      text = ("إلغاء")
    )
  }

  @JvmField
  internal var lambda418539521: @Composable () -> Unit = {
    Text(
      text = ("تأكيد بلاغ الطوارئ")
    )
  }

  @JvmField
  internal var lambda1516123341: @Composable RowScope.() -> Unit = {
    Text(
      text = ("طوارئ — اضغطي ٣ ثوانٍ")
    )
  }

  @JvmField
  internal var lambda79463292: @Composable RowScope.() -> Unit = {
    Text(
      text = ("إعادة المحاولة")
    )
  }

  @JvmField
  internal var lambdaMinus1053535512: @Composable RowScope.() -> Unit = {
    Text(
      text = ("تأكيد وإرسال")
    )
  }

  @JvmField
  internal var lambdaMinus265690784: @Composable () -> Unit = {
    Text(text = ("هل أنتِ متأكدة من إرسال بلاغ طوارئ إلى الإدارة؟"))
  }
}
