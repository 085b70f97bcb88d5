/*
 * Uploads the device's application catalog to the server when asked, then pulls application
 * policies and the digital-time schedule into local stores and notifies receivers in this app. The
 * steps run in a fixed order: catalog upload, policy cache, wallet schedule, broadcast. Any
 * failure throws and skips the remaining steps, so a failed sync never sends the update broadcast.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import android.content.Intent
import org.json.JSONException
import ru.fentaro.kids.agent.persistence.DeviceApplicationPolicyStore
import ru.fentaro.kids.agent.persistence.DigitalTimeAvailabilityStore
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationsRepository

const val ACTION_DEVICE_CONTROL_UNAVAILABLE = "ru.fentaro.kids.agent.action.DEVICE_CONTROL_UNAVAILABLE"
/**
 * Sent only after the digital-time schedule has been saved successfully.
 */
const val ACTION_DIGITAL_TIME_AVAILABILITY_UPDATED = "ru.fentaro.kids.agent.action.DIGITAL_TIME_AVAILABILITY_UPDATED"

class DeviceApplicationPolicySynchronizer(
    context: Context,
    private val api: DeviceApiClient = DeviceApiClient(),
    private val applicationsRepository: InstalledApplicationsRepository =
        InstalledApplicationsRepository(context.applicationContext),
    private val policyStore: DeviceApplicationPolicyStore =
        DeviceApplicationPolicyStore(context.applicationContext),
    private val digitalTimeStore: DigitalTimeAvailabilityStore =
        DigitalTimeAvailabilityStore(context.applicationContext),
) {
    private val applicationContext = context.applicationContext

    @Throws(JSONException::class)
    fun synchronize(
        credentials: DeviceCredentials,
        refreshCatalog: Boolean,
    ): DeviceApplicationPolicySyncResult {
        // Stays 0 when refreshCatalog is false, so the result then reports no uploaded
        // applications.
        var reportedApplicationsCount = 0
        if (refreshCatalog) {
            val snapshot = applicationsRepository.load()
            if (snapshot.errorMessage != null) {
                // A read error aborts the whole sync before anything is sent or stored.
                throw IllegalStateException(snapshot.errorMessage ?: "Не удалось прочитать список приложений")
            }

            // Protected applications are reported together with the regular ones.
            val applications = (snapshot.applications + snapshot.protectedApplications)
                .map { item ->
                    ReportedDeviceApplication(
                        item.packageName,
                        item.label,
                        item.isSystemApplication,
                        item.protectionReason != null,
                        item.protectionReason,
                        item.recommendedMode,
                        item.recommendationReason,
                    )
                }
            // For example, 40 regular plus 3 protected applications give 43 entries, and the count
            // becomes 43.
            api.replaceApplications(credentials, applications)
            reportedApplicationsCount = applications.size
        }

        // Policies read from the server go through savePolicyCache into policyStore, and its
        // return value becomes the policies in the result.
        val policies = api.savePolicyCache(credentials, api.readApplicationPolicies(credentials), policyStore)

        val digitalTime = api.readWallet(credentials)
        // If the save fails, the exception below skips the broadcast, so listeners are not told
        // about a schedule that was never stored.
        if (!digitalTimeStore.save(
                digitalTime.timezone,
                digitalTime.digitalTimeBlockSchedule,
                digitalTime.digitalTimeEventRestrictions,
            )
        ) {
            throw IllegalStateException("Не удалось сохранить расписание цифрового времени")
        }
        // setPackage limits delivery to receivers inside this app.
        applicationContext.sendBroadcast(
            Intent(ACTION_DIGITAL_TIME_AVAILABILITY_UPDATED).setPackage(applicationContext.packageName),
        )

        return DeviceApplicationPolicySyncResult(
            policies,
            reportedApplicationsCount,
        )
    }
}
