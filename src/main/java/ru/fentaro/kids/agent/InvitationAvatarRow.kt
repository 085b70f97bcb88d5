/*
 * Draws one row of avatar choices in a lazy list, choosing the row by index from option lists that
 * are already split into rows. Tapping a button writes its option key into the shared avatarKey
 * state. Every button reads that state on recomposition, so the selected option shows AdultMint
 * with ShellInk text and the rest stay transparent with light text.
 */
package ru.fentaro.kids.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Draws the row at an index of a lazy list, called from the list's items content. (It cannot
 * implement the composable item function type itself: the Compose compiler gives such an invoke
 * another signature than the lazy list calls.)
 */
internal class InvitationAvatarRow(
    private val items: List<List<InvitationAvatarOption>>,
    private val avatarKey: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val row = items[index]
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each button has weight 1, so the buttons split the row evenly, with two options
            // taking half the width each.
            row.forEach { option ->
                OutlinedButton(
                    onClick = { avatarKey.value = option.key },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (avatarKey.value == option.key) AdultMint else Color.Transparent,
                        contentColor = if (avatarKey.value == option.key) ShellInk else Color(0xFFF8F4E9)
                    )
                ) {
                    Text(text = "${option.mark}  ${option.label}", textAlign = TextAlign.Center)
                }
            }
            // A lone option keeps half the row width
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
