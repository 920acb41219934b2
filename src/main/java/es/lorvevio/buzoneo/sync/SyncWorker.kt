/*
 * Background job that uploads pending data through the app repository, tagged with the device
 * model. It tells WorkManager whether to retry.
 */
package es.lorvevio.buzoneo.sync

import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import es.lorvevio.buzoneo.Ig1BuzoneoApplication

class SyncWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as Ig1BuzoneoApplication).repository
        return try {
            // For example, 2 failed and 1 accepted batches give success, and 0 failed with 0
            // accepted also gives success.
            val summary = repository.syncPending(Build.MODEL)
            // Retry only when every batch failed and none was accepted.
            if (summary.failedBatches > 0 && summary.acceptedBatches == 0) Result.retry() else Result.success()
        } catch (throwable: Throwable) {
            Result.retry()
        }
    }
}
