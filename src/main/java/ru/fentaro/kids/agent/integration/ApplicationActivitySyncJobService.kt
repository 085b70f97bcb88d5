/*
 * Runs activity synchronization as scheduled jobs, with one coroutine per job id on an IO scope.
 * The runs are tracked in a map that is guarded by the service's monitor.
 */
package ru.fentaro.kids.agent.integration

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ApplicationActivitySyncJobService : JobService() {
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val activeJobs = mutableMapOf<Int, Job>()

    @Synchronized
    override fun onStartJob(params: JobParameters): Boolean {
        // A restart under the same job id cancels the earlier run before the new one replaces it.
        activeJobs.remove(params.jobId)?.cancel()
        activeJobs[params.jobId] = serviceScope.launch {
            val result = ApplicationActivitySynchronizer(applicationContext).synchronize()
            // A failed sync asks the scheduler to reschedule, and a successful one finishes
            // without a retry.
            jobFinished(params, result.isFailure)
            // Removes only this run's entry: a restart under the same id has put a newer run there.
            synchronized(this@ApplicationActivitySyncJobService) {
                activeJobs.remove(params.jobId, coroutineContext[Job])
            }
        }
        // Returning true tells the scheduler the work continues asynchronously until jobFinished
        // is called.
        return true
    }

    @Synchronized
    override fun onStopJob(params: JobParameters): Boolean {
        activeJobs.remove(params.jobId)?.cancel()
        // Ask the scheduler to run the interrupted job again.
        return true
    }

    @Synchronized
    override fun onDestroy() {
        activeJobs.values.forEach(Job::cancel)
        activeJobs.clear()
        // Cancelling the scope also stops any run that is still active.
        serviceScope.cancel()
        super.onDestroy()
    }
}
