/*
 * Keeps the assistance panel's fixed text slots as single lambda instances that read no outside
 * state, so each composition reuses one object. The RowScope one fits row slots such as button
 * content.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas used by ChildAssistancePanel.
internal object `ComposableSingletons$ChildAssistancePanelKt` {
  internal val `lambda$-669551813`: @Composable () -> Unit = {
    Text(text = "Хочешь пояснить? Это необязательно")
  }

  internal val `lambda$912800252`: @Composable () -> Unit = {
    Text(text = "Например: очень нужно ещё 15 минут")
  }

  internal val `lambda$-1259261561`: @Composable RowScope.() -> Unit = {
    Text(text = "Не сейчас")
  }
}
