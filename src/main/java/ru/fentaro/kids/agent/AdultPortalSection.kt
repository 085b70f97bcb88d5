package ru.fentaro.kids.agent

private enum class AdultPortalSection(
    val title: String,
    val relativeUrl: String,
) {
    TODAY("", "/parent/#overview"),
    CALENDAR("", "/parent/schedule/"),
    TASKS("", "/parent/#tasks"),
    SHOPPING("", "/parent/shopping/"),
    MORE("", "/parent/more/"),
}
