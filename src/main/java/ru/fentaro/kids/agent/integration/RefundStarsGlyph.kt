/*
 * The mark of giving stars back: a star with an arrow turning back, in one colour, sized to sit
 * before a button's label.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RefundStarsGlyph(color: Color) {
    Text(text = "↶★", color = color, fontWeight = FontWeight.Bold)
}
