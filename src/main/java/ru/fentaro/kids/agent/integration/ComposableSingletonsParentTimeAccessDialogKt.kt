/*
 * Keeps every fixed text of the adult settings and logout dialogs as single lambda instances, so
 * each composition reuses one object per slot. Plain ones fill title, label or body slots, and
 * RowScope ones fill row slots.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Shared, capture-free composable lambdas used by ParentTimeAccessDialog.
internal object `ComposableSingletons$ParentTimeAccessDialogKt` {
  internal val `lambda$1730429576`: @Composable () -> Unit = {
    Text(text = "Вход для взрослого")
  }

  internal val `lambda$1368667353`: @Composable () -> Unit = {
    Text(text = "PIN взрослого")
  }

  internal val `lambda$-1143266495`: @Composable () -> Unit = {
    Text(
      text = "Профиль ребёнка будет удалён с этого телефона. Чтобы вернуть его, понадобится новый QR-код или код подключения."
    )
  }

  /**
   * White at 0.9 alpha lets the background show through by a tenth.
   */
  internal val `lambda$1330913234`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Настройки для взрослых",
      color = Color.White.copy(alpha=0.9f),
      fontWeight = FontWeight.Bold
    )
  }

  internal val `lambda$1257296684`: @Composable RowScope.() -> Unit = {
    Text(text = "Выйти")
  }

  internal val `lambda$597012155`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val `lambda$-1845201088`: @Composable () -> Unit = {
    Text(text = "Выйти из детского профиля?")
  }

  /**
   * Error colour and bold weight come from the ambient theme and set this choice apart from the
   * plain label in lambda$1257296684, since the body text in lambda$-1143266495 says the profile
   * will be removed.
   */
  internal val `lambda$-318216868`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Выйти из детского профиля",
      color = MaterialTheme.colorScheme.error,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Holds the same text as lambda$597012155 but is its own instance, so the two can change
   * separately.
   */
  internal val `lambda$-649754813`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val `lambda$-728198039`: @Composable RowScope.() -> Unit = {
    Text(text = "Закрыть")
  }

  internal val `lambda$1438279675`: @Composable () -> Unit = {
    Text(text = "Настройки взрослого")
  }
}
