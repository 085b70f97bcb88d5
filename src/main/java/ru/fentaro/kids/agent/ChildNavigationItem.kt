package ru.fentaro.kids.agent

import androidx.compose.ui.graphics.Color
import ru.fentaro.kids.agent.integration.ChildHomeSection

private data class ChildNavigationItem(
    val section: ChildHomeSection,
    val label: String,
    val symbol: String,
    val color: Color,
)
