/*
 * Defines the adult and child modes; fromStored matches exact, case-sensitive names and returns
 * null for null or unknown text.
 */
package ru.fentaro.kids.agent

enum class AppMode {
    ADULT,
    CHILD,
    ;

    companion object {
        fun fromStored(value: String?): AppMode? {
            return entries.firstOrNull { mode -> mode.name == value }
        }
    }
}
