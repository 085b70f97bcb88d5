/*
 * Pairs a Compose alignment with padding in one value.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Alignment

internal data class UnlimitedSpark(val alignment: Alignment, val padding: PaddingValues)
