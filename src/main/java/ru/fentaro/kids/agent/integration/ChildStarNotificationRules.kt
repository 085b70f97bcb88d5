/*
 * Pure rules that decide which wallet entries count as star gains and build their notification
 * text.
 */
package ru.fentaro.kids.agent.integration

/**
 * A gain needs a positive delta, one of two operation types, and a trimmed reason different from
 * one fixed phrase. Zero or negative deltas never qualify.
 */
fun isChildStarGain(entry: DeviceWalletEntry): Boolean =
    entry.balanceDelta > 0 &&
        setOf("MANUAL_REWARD", "SCHEDULED_GRANT").contains(entry.operationType) &&
        entry.reason.trim() != "По просьбе ребёнка"

// New gains are returned in reverse order of the current list.
fun detectChildStarGains(
    previousEntryIds: Set<String>,
    current: List<DeviceWalletEntry>
): List<DeviceWalletEntry> =
    current.filter { !previousEntryIds.contains(it.id) && isChildStarGain(it) }.asReversed()

/**
 * For a delta of 3, the title is "+3" followed by starWord(3). The body is the trimmed reason, or
 * the type-based prefix when the reason is blank.
 */
fun childStarNotificationContent(entry: DeviceWalletEntry): ChildStarNotificationContent {
    val prefix = when (entry.operationType) {
        "MANUAL_REWARD" -> "Подарок от взрослого"
        "SCHEDULED_GRANT" -> "Регулярный бонус"
        else -> "Начисление звёзд"
    }
    val title = "+${entry.balanceDelta} ${starWord(entry.balanceDelta)}"
    val body = entry.reason.trim().ifBlank { prefix }
    return ChildStarNotificationContent(title = title, body = body)
}
