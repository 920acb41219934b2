/*
 * Drives TrackingForegroundService end to end. A campaign is started in the repository,
 * MainActivity starts the service, and Robolectric builds and starts it with the captured intent,
 * after which the tests feed it fixes through the shadow LocationManager. The service's effects
 * are read from BackendStub (stored points, campaign status, orders, meeting-point arrivals), from
 * the local queue and from the shadow NotificationManager. waitFor pumps the Compose clock, the
 * main looper and real time until a condition holds. Connectivity is set through
 * ShadowNetworkCapabilities, and several tests sleep in real time because the service times its
 * polls by the wall clock.
 */
package es.lorvevio.buzoneo.tracking

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import es.lorvevio.buzoneo.BackendRule
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.data.local.Ig1Database
import es.lorvevio.buzoneo.host.BackendStub
import es.lorvevio.buzoneo.host.HostRunner
import es.lorvevio.buzoneo.ui.MainActivity
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(HostRunner::class)
class TrackingServiceTest {
    @get:Rule val backend = BackendRule()
    /**
     * Gives waitFor a Compose main clock to advance while MainActivity runs.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()
    private val repository get() = app.repository
    /**
     * Set by startTracking, so any test that inspects the service must call that first.
     */
    private lateinit var service: ServiceController<TrackingForegroundService>

    @Before
    fun setUp() {
        // Replaced before login so that sync work enqueued by the service runs synchronously in
        // the test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        runBlocking { repository.login("ana@acme.test", "buzon2024", false) }
        setOnline(true)
    }

    private fun setOnline(online: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // A capability set without INTERNET makes the active network count as offline.
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun waitFor(condition: () -> Boolean) {
        // A deadline 20 s away in nanoseconds; once it passes, check throws IllegalStateException
        // with the message.
        val until = System.nanoTime() + 20_000_000_000
        while (!condition()) {
            check(System.nanoTime() < until) { "Tiempo agotado" }
            // Each turn advances Compose by one frame, runs 10 ms of main-looper work and sleeps
            // 10 ms of real time so that work on other threads can progress.
            compose.mainClock.advanceTimeByFrame()
            shadowOf(app.mainLooper).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Starts the campaign, lets MainActivity start the service and runs it as Android would. */
    private fun startTracking(campaignId: String) {
        runBlocking { repository.startCampaign(campaignId) }
        ActivityScenario.launch(MainActivity::class.java)
        var intent: Intent? = null
        // Captures the intent the activity used to start the service, so the built service
        // receives the same extras.
        waitFor { shadowOf(app).nextStartedService?.also { intent = it } != null }
        // Robolectric does not run started services itself, so create and then startCommand (flags
        // 0, startId 1) run the lifecycle here.
        service = Robolectric.buildService(TrackingForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Sends a fix and waits until the service has queued it. The service times its polls by the
     * wall clock, so a test that needs a poll interval to pass sleeps for it.
     */
    private fun fix(latitude: Double, longitude: Double) {
        val time = send(latitude, longitude)
        // Queued or already sent: either way the fix has been through the zone check.
        waitFor { time in handedOn() }
    }

    /** Sends a fix without waiting for the service; returns its client time. */
    private fun send(latitude: Double, longitude: Double): String {
        // Advances the main looper by two seconds of simulated time before the fix is posted.
        shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(2))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            // Wall-clock time, which becomes the client timestamp that handedOn is later matched
            // against.
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // Formatted as an ISO instant so that it compares equal to the recordedAt and clientTs
        // strings.
        return Instant.ofEpochMilli(location.time).toString()
    }

    /** Client times of the fixes the service has sent or queued. */
    private fun handedOn() = BackendStub.storedGps().map { it.point.recordedAt } +
        runBlocking { Ig1Database.get(app).dao().pendingGps() }.map { it.clientTs }

    /**
     * Null when no notification with that id has been posted.
     */
    private fun notificationTitle(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun fixesAreSyncedAtOnceWhenOnlineAndLeftToWorkManagerWhenNot() = runBlocking {
        startTracking("8")
        fix(40.4087, -3.7010)
        // Online, the fix reaches BackendStub directly, and since the point lies inside the zone
        // no out-of-zone notification (id 2002) is posted.
        waitFor { BackendStub.storedGps().size == 1 }
        assertEquals("8", BackendStub.storedGps().single().campaignId)
        assertNull(notificationTitle(2002))

        setOnline(false)
        // A real sleep past the service's poll interval, so the next fix is handled in a new poll.
        Thread.sleep(2_600)
        fix(40.4088, -3.7011)
        // Offline, the service leaves the point queued and enqueues the unique work "ig1-gps-sync"
        // instead of sending it.
        waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork("ig1-gps-sync").get().size == 1 }
        assertEquals(1, repository.pendingGpsCount())
    }

    @Test
    fun leavingTheZoneAlertsAtTheIntervalAndFarReadingsFinishTheCampaign() = runBlocking {
        // With 30 s between out-of-zone alerts, the second out-of-zone fix arrives inside that
        // interval, so only one tone is played.
        repository.setOutsideZoneAlertIntervalSeconds(30)
        startTracking("8")
        fix(40.4060, -3.7010)
        waitFor { notificationTitle(2002) == "Fuera de zona de reparto" }
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        fix(40.4061, -3.7010)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)

        // The jump is not trusted; the next three readings, over 10 s, are.
        repeat(2) { fix(40.3880, -3.7010) }
        // The sleep spreads the three trusted readings (the second far fix and the two after it)
        // across 10 s of wall-clock time.
        Thread.sleep(10_000)
        repeat(2) { fix(40.3880, -3.7010) }
        waitFor { BackendStub.campaignStatus("8") == "finished" }
        // Finishing the campaign also makes the service stop itself and turns tracking off.
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        assertEquals("Campaña finalizada", notificationTitle(2002))
        assertFalse(repository.isTrackingEnabled())
    }

    @Test
    fun fixesArrivingDuringASlowZoneMapFetchAreCheckedInTurnAgainstOneMap() = runBlocking {
        // Delays the zone-map response so that both fixes arrive while the first fetch is still
        // pending.
        BackendStub.mapDelayMs = 1_500
        startTracking("8")
        // send does not wait, so the second fix is posted before the first has been handled.
        send(40.4087, -3.7010)
        send(40.4088, -3.7011)
        waitFor { handedOn().size == 2 }
        // Both fixes were checked against a single fetched map: the second fix did not start
        // another fetch.
        assertEquals(1, BackendStub.mapFetches())
    }

    @Test
    fun aFarReadingThatCannotFinishTheCampaignOfflineIsKeptAndTrackingGoesOn() = runBlocking {
        startTracking("8")
        // The first far reading is the untrusted jump; the server then goes down and real time
        // passes, so the next two readings complete the run of three.
        fix(40.3880, -3.7010)
        BackendStub.stop()
        Thread.sleep(10_000)
        // The third reading confirms the finish, which fails; the reading is still queued.
        repeat(2) { fix(40.3880, -3.7010) }
        // The failed finish leaves tracking on and the service running.
        assertTrue(repository.isTrackingEnabled())
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun remoteOrdersAreCarriedOutAndAcknowledged() = runBlocking {
        startTracking("8")
        // Orders are addressed to worker "101". start_free clears the active campaign but keeps
        // tracking on, and the unknown order is acknowledged as well, which makes two
        // acknowledgements.
        BackendStub.queueOrder("101", "start_free")
        BackendStub.queueOrder("101", "unknown_order")
        fix(40.4087, -3.7010)
        waitFor { BackendStub.acknowledgedOrders().size == 2 }
        assertNull(repository.activeCampaign())
        assertTrue(repository.isTrackingEnabled())

        // Queues start_campaign for "7" and then finish_distribution; after the sleep, the next
        // fix falls in a new poll that finishes campaign 7 and turns tracking off.
        BackendStub.queueOrder("101", "start_campaign", "7")
        BackendStub.queueOrder("101", "finish_distribution")
        Thread.sleep(10_000)
        fix(40.4087, -3.7010)
        waitFor { BackendStub.campaignStatus("7") == "finished" }
        waitFor { BackendStub.acknowledgedOrders().size == 4 }
        assertFalse(repository.isTrackingEnabled())
    }

    @Test
    fun meetingPointAlertsUntilAcknowledgedThenArrivalIsReported() = runBlocking {
        // A meeting point near the zone; its message becomes the title of notification 2003.
        val point = BackendStub.createMeetingPoint(40.4090, -3.7000, "Plaza de Lavapiés")
        startTracking("8")
        fix(40.4087, -3.7010)
        waitFor { notificationTitle(2003) == "Plaza de Lavapiés" }

        // After acknowledgement, a fix about 0.0001° of longitude from the point is reported as an
        // arrival for worker "101".
        repository.acknowledgeMeetingPoint(point.id)
        Thread.sleep(10_000)
        fix(40.4090, -3.7001)
        waitFor { BackendStub.meetingPointArrivals() == setOf("101") }
    }

    @Test
    fun withoutLocationPermissionTheServiceStopsAndTrackingIsOff() = runBlocking {
        // With fine location denied, the service stops itself as soon as it starts and switches
        // tracking off.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        startTracking("8")
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(repository.isTrackingEnabled())
    }
}
