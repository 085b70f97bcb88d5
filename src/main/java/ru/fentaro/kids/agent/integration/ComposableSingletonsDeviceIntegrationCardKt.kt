/*
 * Keeps the device-linking card's fixed texts as single lambda instances that are reused on each
 * composition. Plain ones fill label-style slots, and RowScope ones fill row slots such as button
 * content.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas used by DeviceIntegrationCard.
internal object `ComposableSingletons$DeviceIntegrationCardKt` {
  internal val `lambda$-1115344779`: @Composable () -> Unit = {
    Text(text = "Код привязки")
  }

  internal val `lambda$-1458201548`: @Composable RowScope.() -> Unit = {
    Text(text = "Подключить вместе со взрослым")
  }

  internal val `lambda$-366770946`: @Composable () -> Unit = {
    Text(text = "Адрес сервера")
  }

  /**
   * The digits are fixed here and are not read from any state.
   */
  internal val `lambda$-965203436`: @Composable () -> Unit = {
    Text(text = "123 456")
  }

  internal val `lambda$-365243564`: @Composable RowScope.() -> Unit = {
    Text(text = "Привязать устройство")
  }
}
