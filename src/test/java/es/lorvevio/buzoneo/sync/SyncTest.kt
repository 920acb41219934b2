/*
 * Exercises the offline queue. GPS points and photo reports are stored locally and then pushed to
 * BackendStub, either by SyncWorker or by syncPending, and the boot receiver schedules sync and
 * may resume tracking. setUp installs a test WorkManager with a synchronous executor before it
 * logs in. runSyncWorker enqueues the same kind of request the app builds, marks its network
 * constraint met through the test driver and polls until the work finishes or is queued again
 * after a retry. Tests stop and restart BackendStub to take the server down, and each restart is
 * followed by a new login before syncing.
 */
package es.lorvevio.buzoneo.sync

import android.Manifest
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import es.lorvevio.buzoneo.BackendRule
import es.lorvevio.buzoneo.BuildConfig
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.data.local.QueuedGpsPoint
import es.lorvevio.buzoneo.host.BackendStub
import es.lorvevio.buzoneo.host.HostRunner
import es.lorvevio.buzoneo.tracking.TrackingForegroundService
import java.net.URI
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class SyncTest {
    @get:Rule val backend = BackendRule()
    private val app = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()
    /**
     * A getter, so every use reads the application's current repository.
     */
    private val repository get() = app.repository
    /**
     * The port BackendStub listens on, parsed from the configured base URL so that restarts use
     * the same address the app calls.
     */
    private val port = URI(BuildConfig.API_BASE_URL).port

    @Before
    fun setUp() {
        // This must run before login or any enqueue, because it replaces WorkManager for this test
        // and the synchronous executor runs work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking { repository.login("ana@acme.test", "buzon2024", false) }
    }

    /**
     * Builds one queued point with fixed values. A heading of 370.0 lies outside 0–360, so the
     * stored value shows how it is normalised, and the latitude can be overridden to make a point
     * the server rejects.
     */
    private fun point(campaignId: String?, latitude: Double = 40.408) = QueuedGpsPoint(
        campaignId = campaignId, latitude = latitude, longitude = -3.701, accuracyMeters = 6.0, altitudeMeters = 650.0,
        speedMetersPerSecond = 1.2, heading = 370.0, batteryLevel = 80, provider = "gps", networkStatus = "online",
        isMocked = false, clientTs = Instant.ofEpochMilli(1_700_000_000_000).toString(),
    )

    /** Runs SyncWorker through WorkManager, as the app's own enqueue calls do. */
    private fun runSyncWorker(): WorkInfo.State {
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request).result.get()
        // The test WorkManager does not run work with a CONNECTED constraint until the driver
        // marks its constraints met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(request.id)
        while (true) {
            // A retry puts the work back in the queue with one attempt counted.
            val info = workManager.getWorkInfoById(request.id).get()!!
            // ENQUEUED with runAttemptCount above zero means the worker asked for a retry; without
            // that exit the loop would spin forever while the server is down.
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return info.state
            Thread.sleep(10)
        }
    }

    @Test
    fun pointsQueuedWhileServerIsDownReachItThroughSyncWorker() = runBlocking {
        BackendStub.stop()
        // With the server stopped the worker cannot deliver, so it asks for a retry and all three
        // points stay queued.
        repeat(3) { repository.enqueueGps(point("8")) }
        assertEquals(WorkInfo.State.ENQUEUED, runSyncWorker())
        assertEquals(3, repository.pendingGpsCount())

        BackendStub.start(port)
        // A new session is taken after the restart and before the worker runs again.
        repository.login("ana@acme.test", "buzon2024", false)
        assertEquals(WorkInfo.State.SUCCEEDED, runSyncWorker())
        assertEquals(0, repository.pendingGpsCount())
        val stored = BackendStub.storedGps()
        assertEquals(listOf("8", "8", "8"), stored.map { it.campaignId })
        // The heading of 370 degrees arrives as 10, which is reduced modulo 360, and the client
        // timestamp arrives as recordedAt.
        assertEquals(10.0, stored.first().point.heading!!, 0.0)
        assertEquals("2023-11-14T22:13:20Z", stored.first().point.recordedAt)
    }

    @Test
    fun batchesOfFiftyByCampaignThenOneByOneAndPoisonedRowsDropped() = runBlocking {
        // 120 points for campaign "8" plus 10 with no campaign: batches of up to 50 per campaign
        // give 50, 50 and 20 for "8" and one batch of 10 for null, so four batches are accepted.
        repeat(120) { repository.enqueueGps(point("8")) }
        repeat(10) { repository.enqueueGps(point(null)) }
        val summary = repository.syncPending("test")
        assertEquals(4, summary.acceptedBatches)
        assertEquals(120, BackendStub.storedGps().count { it.campaignId == "8" })
        assertEquals(10, BackendStub.storedGps().count { it.campaignId == null })

        // One bad point fails its batch; the others then go one by one and only it stays queued.
        repository.enqueueGps(point("8"))
        // Latitude 123 is out of range, so the batch of three fails and the points go one by one:
        // two are stored and this one stays queued.
        repository.enqueueGps(point("8", latitude = 123.0))
        repository.enqueueGps(point("8"))
        assertEquals(WorkInfo.State.SUCCEEDED, runSyncWorker())
        // The 130 points from the first round plus the two good points from the failed batch.
        assertEquals(132, BackendStub.storedGps().size)
        assertEquals(1, repository.pendingGpsCount())
        // The rejected point is tried again on each of these calls and stays queued throughout.
        repeat(19) { repository.syncPending("test") }
        assertEquals(1, repository.pendingGpsCount())
        // After these repeated failures the next sync drops the row, so nothing is left pending
        // and no failed batch is reported.
        val last = repository.syncPending("test")
        assertEquals(0, last.pendingPoints)
        assertEquals(0, last.failedBatches)
    }

    @Test
    fun photoReportQueuedOfflineIsUploadedWithItsIncidentBySync() = runBlocking {
        BackendStub.stop()
        // With the server down, sendPhotoReport returns false and keeps the report as one pending
        // local item.
        val sent = repository.sendPhotoReport("8", "Buzón roto", true, byteArrayOf(1, 2, 3))
        assertEquals(false, sent)
        assertEquals(1, repository.pendingLocalCount())

        BackendStub.start(port)
        repository.login("ana@acme.test", "buzon2024", false)
        // One sync uploads both parts: the photo, stored with type "incident" and its note, and
        // the incident, which uses the same note as its description.
        repository.syncPending("test")
        val photo = BackendStub.storedPhotos().single()
        assertEquals("incident" to "Buzón roto", photo.type to photo.note)
        // The size is the byte count of the three-byte payload.
        assertEquals(3, photo.size)
        assertEquals("Buzón roto", BackendStub.storedIncidents().single().request.description)
        assertEquals(0, repository.pendingLocalCount())
    }

    @Test
    fun bootQueuesSyncAndResumesTrackingOnlyWhenItWasOnAndPermitted() = runBlocking {
        val shadowApp = shadowOf(app)
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Runs the receiver's work queued on the main looper before the checks read its effects.
        shadowOf(app.mainLooper).idle()
        assertNull(shadowApp.nextStartedService)
        // Tracking is not on yet, so the boot only schedules SyncWorker (tagged with its class
        // name) and starts no service, even with both location permissions granted.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(SyncWorker::class.java.name).get().size)

        // startCampaign turns tracking on, so the next boot broadcast starts
        // TrackingForegroundService.
        repository.startCampaign("8")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(app.mainLooper).idle()
        assertEquals(TrackingForegroundService::class.java.name, shadowApp.nextStartedService.component!!.className)

        // Without background location permission a boot no longer starts the service, even though
        // tracking is still on.
        shadowApp.denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(app.mainLooper).idle()
        assertNull(shadowApp.nextStartedService)
    }
}
