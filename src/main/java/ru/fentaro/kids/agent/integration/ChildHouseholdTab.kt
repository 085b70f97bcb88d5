/*
 * Defines the two household list tabs a child sees. Each tab pairs an API kind string with its
 * Russian labels, prompt and example.
 */
package ru.fentaro.kids.agent.integration

/**
 * Only kind reaches the API, as the item type when adding; the other fields are display text.
 */
internal enum class ChildHouseholdTab(
    val kind: String,
    val label: String,
    val addLabel: String,
    val prompt: String,
    val example: String,
) {
    SHOPPING(
        kind = "shopping",
        label = "Покупки",
        addLabel = "Добавить покупку",
        prompt = "Что купить?",
        example = "Например, молоко 2 л",
    ),
    WISHES(
        kind = "wish",
        label = "Мои желания",
        addLabel = "Добавить желание",
        prompt = "Чего тебе хочется?",
        example = "Например, ролики",
    ),
}
