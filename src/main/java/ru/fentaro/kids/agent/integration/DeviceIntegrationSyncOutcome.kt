/*
 * Gathers the results of one device sync pass, one field per area, each in its own Result so one
 * failed call leaves the others intact; the nullable runtimeSync, wallet and openSessions can also
 * be absent altogether.
 */
package ru.fentaro.kids.agent.integration

private data class DeviceIntegrationSyncOutcome(
    val pushRegistration: Result<Unit>,
    val revisions: Result<DeviceSyncRevisions>,
    val status: Result<DeviceStatus>,
    val runtimeSync: Result<DeviceSessionRuntimeSyncResult>?,
    val parentTimeOverride: Result<DeviceParentTimeOverride?>,
    val tasks: DeviceTaskSyncOutcome,
    val childRequests: Result<List<DeviceChildRequest>>,
    val calendar: Result<List<DeviceCalendarEvent>>,
    val wallet: Result<DeviceWalletSnapshot>?,
    val policies: Result<List<DeviceAppPolicy>>,
    val openSessions: Result<List<DeviceGameSession>>?,
    val purchases: DevicePurchaseSyncOutcome,
    val applicationCatalog: Result<List<DeviceApplicationDescriptor>>
)
