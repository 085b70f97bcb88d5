/*
 * Schedules ApplicationActivitySyncJobService through the platform JobScheduler in two ways: as a
 * persisted periodic job, or as a one-off job that must start within a minute. Both kinds need
 * some network connection, and each call reports whether scheduling succeeded.
 */
package ru.fentaro.kids.agent.integration

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

import java.util.concurrent.TimeUnit

object ApplicationActivitySyncScheduler {
    /**
     * The two IDs differ so that a one-off run never replaces the periodic job.
     */
    private const val PERIODIC_JOB_ID = 1447316545
    private const val IMMEDIATE_JOB_ID = 1447316546

    fun ensureScheduled(context: Context): Boolean {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return false
        // A pending periodic job is left alone, so repeated calls keep its timing instead of
        // rescheduling it.
        if (scheduler.getPendingJob(PERIODIC_JOB_ID) != null) return true
        val job = JobInfo.Builder(
            PERIODIC_JOB_ID,
            ComponentName(context, ApplicationActivitySyncJobService::class.java),
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(
                TimeUnit.MINUTES.toMillis(15),
                TimeUnit.MINUTES.toMillis(5),
            )
            .build()
        return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS
    }

    fun runSoon(context: Context): Boolean {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return false
        // Using one fixed ID means a new call replaces any pending one-off job rather than
        // queueing another.
        val job = JobInfo.Builder(
            IMMEDIATE_JOB_ID,
            ComponentName(context, ApplicationActivitySyncJobService::class.java),
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(0L)
            .setOverrideDeadline(TimeUnit.MINUTES.toMillis(1))
            .setBackoffCriteria(
                TimeUnit.SECONDS.toMillis(30),
                JobInfo.BACKOFF_POLICY_EXPONENTIAL,
            )
            .build()
        return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS
    }
}
