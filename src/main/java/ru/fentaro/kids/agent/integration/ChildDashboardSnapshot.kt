package ru.fentaro.kids.agent.integration

/** Снимок данных панели ребёнка на момент синхронизации. */
data class ChildDashboardSnapshot(
    val deviceId: String,
    val childId: String,
    val synchronizedAtEpochMillis: Long,
    val tasks: List<DeviceTaskOccurrence>,
    val calendarItems: List<DeviceScheduleItem>,
    val wallet: DeviceWalletSnapshot?,
    val policies: List<DeviceApplicationPolicy>,
    val moduleProfile: DeviceModuleProfile = DeviceModuleProfile(),
    val childRequestSettings: DeviceChildRequestSettings? = null,
)
