/*
 * After the device reboots, records the boot for diagnostics, restores soft-control state and
 * schedule reminders, and then makes sure periodic application-activity sync is scheduled before
 * asking for an early run.
 */
package ru.fentaro.kids.agent.persistence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.fentaro.kids.agent.accessibility.SoftControlStateRestorer
import ru.fentaro.kids.agent.diagnostics.RuntimeDiagnosticsStore
import ru.fentaro.kids.agent.integration.ApplicationActivitySyncScheduler
import ru.fentaro.kids.agent.integration.ScheduleReminderScheduler

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other broadcast action is ignored.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        RuntimeDiagnosticsStore(context).recordBootCompleted()
        SoftControlStateRestorer.restore(context)
        ScheduleReminderScheduler(context).restore()
        ApplicationActivitySyncScheduler.ensureScheduled(context)
        ApplicationActivitySyncScheduler.runSoon(context)
    }
}
