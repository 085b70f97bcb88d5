/*
 * Pairs a Compose alignment with padding in one private value.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Alignment

private data class UnlimitedSpark(val alignment: Alignment, val padding: PaddingValues)
