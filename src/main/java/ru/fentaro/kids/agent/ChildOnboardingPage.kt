/*
 * Immutable content and accent colour for one onboarding screen, identified by id.
 */
package ru.fentaro.kids.agent

import androidx.compose.ui.graphics.Color

internal data class ChildOnboardingPage(
        val id: String,
        val symbol: String,
        val eyebrow: String,
        val title: String,
        val body: String,
        val accent: Color,
)
