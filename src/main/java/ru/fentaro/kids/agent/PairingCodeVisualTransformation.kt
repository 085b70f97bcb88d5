/*
 * Displays typed pairing-code digits with a space after the third, and maps cursor offsets between
 * raw and displayed text.
 */
package ru.fentaro.kids.agent

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

object PairingCodeVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Only the first six digits are shown and mapped.
        val originalDigits = pairingCodeDigits(text.text)
        val formattedDigits = formatPairingCodeInput(originalDigits)
        // Offsets past the first group shift by the separating space.
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                val boundedOffset = offset.coerceIn(0, originalDigits.length)
                // For example raw offset 4 maps to 5, past the inserted space.
                return if (boundedOffset <= PairingGroupLength) boundedOffset else boundedOffset + 1
            }

            override fun transformedToOriginal(offset: Int): Int {
                val boundedOffset = offset.coerceIn(0, formattedDigits.length)
                // Display offset 4, just after the space, maps back to raw offset 3, and results
                // are clamped to the digit count.
                val originalOffset = if (boundedOffset > PairingGroupLength) boundedOffset - 1 else boundedOffset
                return originalOffset.coerceIn(0, originalDigits.length)
            }
        }
        return TransformedText(AnnotatedString(formattedDigits), offsetMapping)
    }
}
