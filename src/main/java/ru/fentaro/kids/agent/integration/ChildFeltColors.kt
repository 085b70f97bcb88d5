/*
 * Holds a fixed palette of Compose colors as shared read-only values, one per named role.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.ui.graphics.Color

object ChildFeltColors {
    val Background = Color(0xFF3DD6B5)
    val Paper = Color(0xFFF7F4ED)
    val PaperLight = Color(0xFFFFFCF6)
    val Stitch = Color(0xFF94A3B8)
    val Ink = Color(0xFF14213D)
    val SoftInk = Color(0xFF6B7280)
    val Star = Color(0xFFFFC857)
    val Green = Color(0xFF20A98E)
    val Coral = Color(0xFFFF6B6B)
    val Blue = Color(0xFF5B9BD5)
    /**
     * Same value as Background but a separate constant; likewise Tasks equals Coral and Games
     * equals Blue, so each must be edited on its own.
     */
    val Today = Color(0xFF3DD6B5)
    val Tasks = Color(0xFFFF6B6B)
    val Games = Color(0xFF5B9BD5)
}
