/*
 * Gathers the results of one device sync pass, one field per area, each in its own Result so one
 * failed call leaves the others intact; the nullable runtimeSync, wallet and openSessions can also
 * be absent altogether. The task and purchase outcomes it holds are declared beside it: a private
 * class is seen only in its own file.
 */
package ru.fentaro.kids.agent.integration

private data class DeviceIntegrationSyncOutcome(
    val pushRegistration: Result<Unit>,
    val revisions: Result<DeviceSyncRevisions>,
    val status: Result<DeviceChildProfile?>,
    val runtimeSync: Result<DeviceSessionRuntimeSyncResult>?,
    val parentTimeOverride: Result<ParentTimeOverride?>,
    val tasks: DeviceTaskSyncOutcome,
    val childRequests: Result<List<DeviceChildAssistanceRequest>>,
    val calendar: Result<List<DeviceScheduleItem>>,
    val wallet: Result<DeviceWalletSnapshot>?,
    val policies: Result<List<DeviceApplicationPolicy>>,
    val openSessions: Result<List<DeviceGameSession>>?,
    val purchases: DevicePurchaseSyncOutcome,
    val applicationCatalog: Result<List<ReportedDeviceApplication>>
)

/** Private sync result holding tasks, queued actions and a message; successful defaults to true. */
private data class DeviceTaskSyncOutcome(
    val tasks: List<DeviceTaskOccurrence>,
    val queuedActions: List<QueuedTaskAction>,
    val message: String,
    val successful: Boolean = true,
)

/** Holds the queued session purchases, the newest game session and an optional message. */
private data class DevicePurchaseSyncOutcome(
    val queuedPurchases: List<QueuedSessionPurchase>,
    val latestSession: DeviceGameSession?,
    val message: String? = null,
)
