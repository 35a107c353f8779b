package expo.modules.callerid

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodic device call-log → CRM activity sync. One-off triggers call
 * [CallLogSync.runInBackground] directly. Retries only when there was sync work outstanding
 * (hit the per-run cap or failed).
 */
class CallLogSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

  override fun doWork(): Result {
    return try {
      // null means CallLogSync bailed without doing any work (no permission or signed out) —
      // don't retry on that.
      val callsRead = CallLogSync.run(applicationContext) ?: return Result.success()
      // A run that hit MAX_PER_RUN may have left later calls unread — retry to finish the backlog.
      if (callsRead >= CallLogSync.MAX_PER_RUN) Result.retry() else Result.success()
    } catch (e: NotSignedInException) {
      Result.success()
    } catch (e: Exception) {
      // Retry with backoff
      Result.retry()
    }
  }

  companion object {
    private const val NAME = "callerid-call-log-sync"
    // Older WorkManager job names, cancelled on reschedule.
    private val LEGACY_NAMES = listOf(
        "call-log-sync",
        "caller-cache-sync",
        "caller-cache-initial-sync",
    )

    fun schedule(context: Context) {
      val wm = WorkManager.getInstance(context)
      // Old job names are cancelled first so they do not keep running next to this job.
      LEGACY_NAMES.forEach { wm.cancelUniqueWork(it) }
      // Runs every 2 hours only with a network; retries back off exponentially starting at 5
      // minutes.
      val request = PeriodicWorkRequest.Builder(CallLogSyncWorker::class.java, 2, TimeUnit.HOURS)
          .setConstraints(
              Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
          )
          .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
          .build()
      // KEEP leaves an already-scheduled job and its timing in place, so changes to this request
      // apply only after cancel.
      wm.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancel(context: Context) {
      // Cancels only the current name; legacy names are cancelled in schedule.
      WorkManager.getInstance(context).cancelUniqueWork(NAME)
    }
  }
}
