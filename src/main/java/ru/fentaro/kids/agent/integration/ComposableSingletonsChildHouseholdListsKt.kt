/*
 * Keeps the household lists' fixed labels and buttons as single lambda instances that are reused
 * on every composition. Plain ones fill label or icon slots, and RowScope ones fill row slots.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas used by ChildHouseholdLists.
internal object `ComposableSingletons$ChildHouseholdListsKt` {
  internal val `lambda$-1358232325`: @Composable RowScope.() -> Unit = {
    Text(text = "Закрыть")
  }

  internal val `lambda$1629756706`: @Composable () -> Unit = {
    Text(text = "Название")
  }

  /**
   * Colour comes from ChildFeltColors.ink, while size comes from the theme's titleLarge style.
   */
  internal val `lambda$-156862406`: @Composable () -> Unit = {
    Text(
      text = "⋯",
      color = ChildFeltColors.ink,
      style = MaterialTheme.typography.titleLarge
    )
  }

  internal val `lambda$592662212`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  /**
   * The error colour is read from MaterialTheme when composed, so it follows whatever theme wraps
   * the caller.
   */
  internal val `lambda$-337896311`: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить", color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$-1928473398`: @Composable () -> Unit = {
    Text(text = "Название")
  }
}
