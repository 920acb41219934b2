/*
 * Calls MainViewModel directly against the in-memory backend of BackendRule. Each test logs in
 * through the application's repository, then polls the view model's state until each call shows
 * its effect. The first test has a supervisor queue a remote order, load the free map and switch
 * on the volume shortcut. It then logs in as a worker whose new view model carries that order out
 * and syncs one queued GPS point. The second test checks that an order naming a campaign the
 * worker lacks stays unacknowledged while the campaign list still loads.
 */
package es.lorvevio.buzoneo.ui

import androidx.test.core.app.ApplicationProvider
import es.lorvevio.buzoneo.BackendRule
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.data.local.QueuedGpsPoint
import es.lorvevio.buzoneo.host.BackendStub
import es.lorvevio.buzoneo.host.HostRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The view model's calls that no screen reaches, called as the app would call them. */
@RunWith(HostRunner::class)
class ViewModelCallsTest {
    @get:Rule val backend = BackendRule()
    private val app = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()

    /**
     * Polls for up to ten seconds (10_000_000_000 ns). Each round idles the Robolectric main
     * looper so that work posted to the main thread runs, then sleeps 10 ms so that other threads
     * can progress. Once the deadline passes, the check fails instead of looping again.
     */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.nanoTime() + 10_000_000_000
        while (!condition()) {
            check(System.nanoTime() < until) { "Tiempo agotado" }
            shadowOf(app.mainLooper).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun supervisorOrderFreeMapVolumeShortcutAndSyncNowWork() {
        runBlocking { app.repository.login("marta@acme.test", "buzon2024", false) }
        val manager = MainViewModel(app)
        manager.sendSupervisorCommand("101", "start_free")
        waitFor { manager.state.value.reportMessage == "Reparto libre activado remotamente." }
        manager.loadSupervisorFreeMap()
        waitFor { manager.state.value.mapData?.campaign?.id == "free" }
        manager.setQuickVolumeShortcutEnabled(true)
        assertTrue(app.repository.isQuickVolumeShortcutEnabled())

        runBlocking {
            app.repository.logout()
            app.repository.login("ana@acme.test", "buzon2024", false)
            app.repository.enqueueGps(
                QueuedGpsPoint(
                    campaignId = null, latitude = 40.4087, longitude = -3.7010, accuracyMeters = 5.0, altitudeMeters = null,
                    speedMetersPerSecond = null, heading = null, batteryLevel = null, provider = "gps", networkStatus = "online",
                    isMocked = false, clientTs = "2026-12-17T09:00:00Z",
                )
            )
        }
        // The worker's first refresh runs the supervisor's order and acknowledges it.
        val worker = MainViewModel(app)
        waitFor { worker.state.value.trackingEnabled }
        assertEquals("start_free", BackendStub.acknowledgedOrders().single().command)
        worker.syncNow()
        waitFor { worker.state.value.lastSyncMessage == "Sync OK: 1 lotes/eventos enviados." }
        assertEquals(1, BackendStub.storedGps().size)
    }

    @Test
    fun anOrderThatCannotBeCarriedOutStaysQueuedAndTheRefreshGoesOn() {
        // Campaign 99 is not among the worker's campaigns, which the assertion below lists as 7
        // and 8, so the order cannot be carried out.
        BackendStub.queueOrder("101", "start_campaign", "99")
        runBlocking { app.repository.login("ana@acme.test", "buzon2024", false) }
        val worker = MainViewModel(app)
        waitFor { worker.state.value.isAuthenticated }
        assertEquals(listOf("7", "8"), worker.state.value.campaigns.map { it.id })
        assertTrue(BackendStub.acknowledgedOrders().isEmpty())
    }
}
