/*
 * Keeps the restricted-purchase screen's fixed button texts as single lambda instances that are
 * reused on each composition.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Shared, capture-free composable lambdas used by RestrictedApplicationPurchase.
internal object `ComposableSingletons$RestrictedApplicationPurchaseKt` {
  internal val `lambda$1813346532`: @Composable RowScope.() -> Unit = {
    Text(text = "Попробовать ещё раз")
  }

  /**
   * Uses a BoxScope receiver, so it fits Box-based slots rather than the row slot used by
   * lambda$1813346532. Its white bold styling is fixed here.
   */
  internal val `lambda$-608590304`: @Composable BoxScope.() -> Unit = {
    Text(text = "Не сейчас", color = Color.White, fontWeight = FontWeight.Bold)
  }
}
