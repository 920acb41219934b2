/*
 * Checks the campaign map and its summary. Three points and a photo report for campaign "7" are
 * pushed to BackendStub, and then the UI is driven through MainActivity to open the map card, read
 * its pills and inspect the MapLibre style sources. The map view is found by walking the
 * activity's view tree, because it is a View inside Compose rather than a semantics node. @Config
 * gives a tall screen of 400 by 1600 dp.
 */
package es.lorvevio.buzoneo.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import es.lorvevio.buzoneo.BackendRule
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.data.local.QueuedGpsPoint
import es.lorvevio.buzoneo.host.HostRunner
import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CampaignMapTest {
    /**
     * order = 0 makes BackendRule wrap the Compose rule, so the backend is up before the activity
     * starts and is stopped after it.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val repository = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>().repository

    /**
     * Polls the semantics tree for up to 10 s until a node with exactly this text exists.
     */
    private fun see(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = see(text).also { compose.onAllNodesWithText(text).onFirst().performClick() }
    /**
     * Depth-first search of the view tree for the first MapView, returning null when there is
     * none.
     */
    private fun View.mapView(): MapView? = this as? MapView ?: (0 until ((this as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { (this as ViewGroup).getChildAt(it).mapView() }

    @Test
    fun campaignMapShowsWhatTheWorkerSentThenClosesAndFreeMapOpens() {
        val summary = runBlocking {
            repository.login("ana@acme.test", "buzon2024", false)
            // Three points on one longitude, 0.0006° of latitude apart, which form a single route
            // line.
            listOf(40.4160, 40.4166, 40.4172).forEach {
                repository.enqueueGps(QueuedGpsPoint(
                    campaignId = "7", latitude = it, longitude = -3.704, accuracyMeters = 5.0, altitudeMeters = null,
                    speedMetersPerSecond = 1.0, heading = null, batteryLevel = 80, provider = "gps", networkStatus = "online",
                    isMocked = false, clientTs = Instant.now().toString()
                ))
            }
            repository.syncPending("test")
            // Gives the photo report its coordinates, which appear later in the photo-0 source.
            repository.setLastLocation(40.4168, -3.7035)
            // The server is up, so the report is sent at once and the call returns true.
            assertTrue(repository.sendPhotoReport("7", "Portal cerrado", false, byteArrayOf(1, 2, 3)))
            repository.campaignMap("7").summary!!
        }
        // At least half of the zone must count as covered.
        assertTrue(summary.coveredPercent >= 0.5)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        see("Sol - Centro")
        click("Mapa")
        // The campaign list is gone: the name is now the map card's title.
        listOf("Sol - Centro", "Abrir Sol - Centro").forEach(::see)
        // The percentage is shown rounded to a whole number.
        see("${summary.coveredPercent.roundToInt()}%")
        // One worker online and one photo: the "online" and "fotos" pills each show 1.
        assertEquals(1 to 1, summary.onlineWorkers to summary.photoCount)
        listOf("online", "fotos").forEach(::see)
        assertEquals(2, compose.onAllNodesWithText("1").fetchSemanticsNodes().size)
        scenario.onActivity { activity ->
            activity.window.decorView.mapView()!!.getMapAsync { map ->
                val sources = map.style!!.sources.associate { it.id to (it as GeoJsonSource).geoJson }
                assertTrue(sources.getValue("zone-0").contains("[-3.7062,40.4152]"))
                // Coordinates are given as [longitude, latitude]: the three queued points, in
                // order, as one line of a MultiLineString.
                assertEquals("""{"type":"MultiLineString","coordinates":[[[-3.704,40.416],[-3.704,40.4166],[-3.704,40.4172]]]}""", sources["route-0"])
                assertTrue(sources.getValue("photo-0").contains("[-3.7035,40.4168]"))
                // The camera has been fitted to bounds.
                assertTrue(map.camera!!.bounds != null)
            }
        }
        click("Fotos")
        see("Ana García: Portal cerrado")
        // After the map is closed, the campaign-map entry returns, and the free-map entry leads to
        // the free-delivery screen.
        click("Cerrar mapa")
        see("Ver mapa de campaña")
        click("Ver mapa libre")
        see("Reparto libre")
    }
}
