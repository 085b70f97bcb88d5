/*
 * Lists the adult portal's sections, pairing each Russian display title with a relative URL; two
 * of the URLs point at page anchors.
 */
package ru.fentaro.kids.agent

internal enum class AdultPortalSection(
    val title: String,
    val relativeUrl: String,
) {
    TODAY("Сегодня", "/parent/#overview"),
    CALENDAR("Календарь", "/parent/schedule/"),
    TASKS("Задания", "/parent/#tasks"),
    SHOPPING("Покупки", "/parent/shopping/"),
    MORE("Ещё", "/parent/more/"),
}
