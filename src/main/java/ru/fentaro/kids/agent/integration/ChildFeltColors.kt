/*
 * Holds a fixed palette of Compose colors as shared read-only values, one per named role.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.ui.graphics.Color

object ChildFeltColors {
    val background = Color(0xFF3DD6B5)
    val paper = Color(0xFFF7F4ED)
    val paperLight = Color(0xFFFFFCF6)
    val stitch = Color(0xFF94A3B8)
    val ink = Color(0xFF14213D)
    val softInk = Color(0xFF6B7280)
    val star = Color(0xFFFFC857)
    val green = Color(0xFF20A98E)
    val coral = Color(0xFFFF6B6B)
    val blue = Color(0xFF5B9BD5)
    /**
     * Same value as background but a separate constant; likewise tasks equals coral and games
     * equals blue, so each must be edited on its own.
     */
    val today = Color(0xFF3DD6B5)
    val tasks = Color(0xFFFF6B6B)
    val games = Color(0xFF5B9BD5)
}
