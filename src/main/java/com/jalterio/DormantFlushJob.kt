package com.jalterio

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * DormantFlushJob — JobService that drains pending HTTP records.
 *
 * Return contract: onStartJob returns `true` because the drain completes asynchronously;
 * jobFinished is reported from the drain callback and asks for a reschedule when the drain
 * did not complete.
 */
class DormantFlushJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // The system can start this job when nothing else has initialized the engine in the
        // process.
        BGGeoEngine.init(applicationContext)
        BGGeoLogger.info("dormant.flushjob.run", "DormantFlushJob: draining")
        BGGeoHttpStore.sync(true) { drained ->
            BGGeoLogger.info("dormant.flushjob.done", "DormantFlushJob: drained=$drained")
            // Passing true for wantsReschedule when the drain did not finish makes the system
            // retry with its backoff.
            jobFinished(params, !drained)
        }
        // True keeps the job running until jobFinished is called from the callback.
        return true
    }

    /** True: ask the system to retry the job if it is stopped early. */
    override fun onStopJob(params: JobParameters): Boolean = true
}
