/*
 * Broadcast receiver that, for any intent it receives, queues a network-bound sync. It then
 * restarts the foreground tracking service when tracking was left on and the permission guard
 * allows a start from boot. A failed start resets the stored tracking state.
 */
package es.lorvevio.buzoneo.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.sync.SyncWorker

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The sync is queued first, so it runs even when tracking stays off or its restart fails.
        enqueueSync(context)

        val repository = (context.applicationContext as Ig1BuzoneoApplication).repository
        if (!repository.isTrackingEnabled() || !TrackingPermissionGuard.canStartFromBoot(context)) return
        try {
            ContextCompat.startForegroundService(context, Intent(context, TrackingForegroundService::class.java))
        } catch (throwable: Throwable) {
            // If the service cannot be started, tracking is marked as stopped locally.
            Log.e(TAG, "No se pudo reanudar tracking tras reinicio.", throwable)
            repository.stopTrackingLocal()
        }
    }

    private fun enqueueSync(context: Context) {
        // One-off job that WorkManager holds until a network connection is available. Each call
        // enqueues a separate request.
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }

    companion object {
        private const val TAG = "IG1BootReceiver"
    }
}
