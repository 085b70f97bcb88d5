/*
 * Enumerates the five sections a child home screen can show.
 */
package ru.fentaro.kids.agent.integration

enum class ChildHomeSection {
    TODAY,
    TASKS,
    GAMES,
    SHOPPING,
    SUPPORT,
}
