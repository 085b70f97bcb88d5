/*
 * Holds the dashboard's fixed row contents as single lambda instances, so each composition passes
 * the same object. All of them take a RowScope receiver, which fits row slots such as button
 * content.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, capture-free composable lambdas used by ChildDashboardSections.
internal object `ComposableSingletons$ChildDashboardSectionsKt` {
  /**
   * Lays out the glyph, a 10 dp gap, then bold text, all in ChildFeltColors.coral, so icon and
   * label share one colour.
   */
  internal val `lambda$154460689`: @Composable RowScope.() -> Unit = {
    RefundStarsGlyph(ChildFeltColors.coral)
    Spacer(modifier = Modifier.width(10.dp))
    Text(text = "Вернуть звёзды", color = ChildFeltColors.coral, fontWeight =
        FontWeight.Bold)
  }

  internal val `lambda$-1359594267`: @Composable RowScope.() -> Unit = {
    Text(text = "Закрыть")
  }

  internal val `lambda$-871339576`: @Composable RowScope.() -> Unit = {
    Text(
      text = "×",
      color = Color.White,
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.headlineMedium
    )
  }

  /**
   * Has the same content as lambda$-871339576 but is a separate instance, so editing one leaves
   * the other unchanged.
   */
  internal val `lambda$1502934462`: @Composable RowScope.() -> Unit = {
    Text(
      text = "×",
      color = Color.White,
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.headlineMedium
    )
  }
}
