/*
 * Derives the child screen's module profile, request settings and status texts from an optional
 * cached snapshot. Each helper accepts a null snapshot: the profile falls back to defaults, the
 * request settings to null, and the offline text to a generic message.
 */
package ru.fentaro.kids.agent.integration

internal fun childModuleProfileFromSnapshot(
    snapshot: ChildDashboardSnapshot?,
): DeviceModuleProfile =
    snapshot?.moduleProfile ?: DeviceModuleProfile()

/**
 * Returns null when there is no snapshot or it carries no request settings. Otherwise it builds
 * the value with an empty third argument and passes it through forModuleProfile with the
 * snapshot's own profile.
 */
internal fun childRequestsFromSnapshot(
    snapshot: ChildDashboardSnapshot?,
): DeviceChildRequestsSnapshot? =
    snapshot?.childRequestSettings?.let { settings ->
        DeviceChildRequestsSnapshot(
            settings = settings,
            modules = snapshot.moduleProfile,
            emptyList(),
        ).forModuleProfile(snapshot.moduleProfile)
    }

internal fun childOfflineMessage(
    snapshot: ChildDashboardSnapshot?,
    nowEpochMillis: Long = System.currentTimeMillis(),
): String {
    if (snapshot == null) return "Нет связи. Попробуй ещё раз немного позже."
    // The result is clamped at zero, so a sync time in the future counts as 0 minutes. Integer
    // division rounds down: 150,000 ms gives 2 minutes.
    val elapsedMinutes = (nowEpochMillis - snapshot.synchronizedAtEpochMillis)
        .coerceAtLeast(0L) / 60_000L

    // Only 2 to 59 minutes produces the text with the minute count; under 2 minutes and 60 minutes
    // or more share the same text.
    return when {
        elapsedMinutes < 2 -> "Нет связи. Показываем последние сохранённые данные."
        elapsedMinutes < 60 -> "Нет связи. Данные обновлялись $elapsedMinutes мин назад."
        else -> "Нет связи. Показываем последние сохранённые данные."
    }
}

/**
 * A resolved request message always wins. After it come queued purchases, then queued actions,
 * then the offline text if the core sync failed, and otherwise currentMessage, which may be null.
 */
internal fun childSyncStatusMessage(
    currentMessage: String?,
    resolvedRequestMessage: String?,
    queuedActionCount: Int,
    queuedPurchaseCount: Int,
    coreSyncFailed: Boolean,
    offlineMessage: String,
): String? =
    if (resolvedRequestMessage != null) {
        resolvedRequestMessage
    } else {
        when {
            queuedPurchaseCount > 0 -> "Покупка сохранена и ожидает отправки"
            queuedActionCount > 0 -> "Изменение сохранено. Отправим его, когда появится связь."
            coreSyncFailed -> offlineMessage
            else -> currentMessage
        }
    }
