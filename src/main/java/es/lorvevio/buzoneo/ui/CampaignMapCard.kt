package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import es.lorvevio.buzoneo.data.remote.CampaignMapDto
import es.lorvevio.buzoneo.data.remote.MapGpsPointDto
import es.lorvevio.buzoneo.data.remote.MeetingPointDto
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.fillColor
import org.maplibre.android.style.layers.PropertyFactory.fillOpacity
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.sources.GeoJsonSource

/** OpenStreetMap's raster tiles under the map's own layers. */
private const val BASE_STYLE = """{"version":8,"sources":{"osm":{"type":"raster","tiles":["https://tile.openstreetmap.org/{z}/{x}/{y}.png"],"tileSize":256,"attribution":"© OpenStreetMap"}},"layers":[{"id":"osm","type":"raster","source":"osm"}]}"""

/**
 * The open map with its tabs, metrics, a reload and a close button. While it loads, only a notice
 * and the close button show.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CampaignMapCard(
    mapData: CampaignMapDto?,
    mapLoading: Boolean,
    meetingPoint: MeetingPointDto?,
    onCloseMap: () -> Unit,
    onOpenFreeOrCampaign: () -> Unit
) {
    val map = mapData?.takeIf { !mapLoading }
    val screen = remember { mutableStateOf("Mapa") }
    CardBlock(title = map?.campaign?.name ?: "Mapa") {
        if (map == null) {
            Notice("Cargando mapa...", Blue)
        } else {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { CampaignMapTabs(screen) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { CampaignMapSummaryMetrics(map.summary, map) }
            // The other tabs list the zones, the photos or the workers in text.
            if (screen.value == "Mapa") NativeMap(map, meetingPoint) else when (screen.value) {
                "Campaña" -> map.zones.map { it.name ?: "Zona" }
                "Fotos" -> map.photos.map { "${it.workerName ?: "Foto"}: ${it.note ?: it.type.orEmpty()}" }
                else -> map.workers.map { "${it.name}: ${it.connectionStatus ?: "--"}, ${it.batteryLevel?.let { b -> "$b%" } ?: "--"}" }
            }.ifEmpty { listOf("Sin datos") }.forEach { Text(it, color = Muted) }
            Button(onClick = onOpenFreeOrCampaign, modifier = Modifier.fillMaxWidth()) {
                CampaignButtonContent(map.campaign)(this)
            }
        }
        OutlinedButton(onClick = onCloseMap, modifier = Modifier.fillMaxWidth()) {
            Text("Cerrar mapa")
        }
    }
}

/**
 * The MapLibre view. The style's loading may end after the data changed, so it draws the latest.
 */
@Composable
private fun NativeMap(map: CampaignMapDto, meetingPoint: MeetingPointDto?) {
    val native = remember { NativeMapState() }
    val latest by rememberUpdatedState(map to meetingPoint)
    AndroidView(
        factory = { context ->
            MapLibre.getInstance(context)
            MapView(context).apply {
                onCreate(null)
                onStart()
                getMapAsync { mapLibreMap ->
                    native.mapLibreMap = mapLibreMap
                    mapLibreMap.setStyle(Style.Builder().fromJson(BASE_STYLE)) {
                        native.styleReady = true
                        native.draw(latest.first, latest.second)
                    }
                }
            }
        },
        modifier = Modifier.fillMaxWidth().height(320.dp),
        update = { native.draw(map, meetingPoint) },
        onRelease = {
            it.onStop()
            it.onDestroy()
        }
    )
}

private fun hex(color: Color) = "#%06X".format(color.toArgb() and 0xFFFFFF)

/**
 * Replaces the sources and layers added before with the zones, the routes (one line per stretch
 * between breaks, by worker and session), the workers, the photos and the meeting point, and fits
 * the camera to them the first time.
 */
private fun NativeMapState.draw(map: CampaignMapDto, meetingPoint: MeetingPointDto?) {
    val style = mapLibreMap?.style?.takeIf { styleReady } ?: return
    dynamicLayerIds.forEach { style.removeLayer(it) }
    dynamicSourceIds.forEach { style.removeSource(it) }
    dynamicLayerIds.clear()
    dynamicSourceIds.clear()
    val coordinates = mutableListOf<LatLng>()
    fun add(id: String, geoJson: String, vararg layers: Layer) {
        style.addSource(GeoJsonSource(id, geoJson))
        dynamicSourceIds += id
        layers.forEach {
            style.addLayer(it)
            dynamicLayerIds += it.id
        }
    }
    fun point(id: String, latitude: Double?, longitude: Double?, color: String) {
        if (latitude == null || longitude == null) return
        coordinates += LatLng(latitude, longitude)
        add(id, """{"type":"Point","coordinates":[$longitude,$latitude]}""", CircleLayer(id, id).apply {
            setProperties(circleColor(color), circleRadius(7f))
        })
    }
    // Any array that starts with two numbers is a [longitude, latitude] position.
    fun collect(element: JsonElement) {
        if (element is JsonObject) element.values.forEach { collect(it) }
        if (element !is JsonArray) return
        val numbers = element.map { (it as? JsonPrimitive)?.doubleOrNull }
        val (longitude, latitude) = numbers + null + null
        if (longitude != null && latitude != null) coordinates += LatLng(latitude, longitude)
        else element.forEach { collect(it) }
    }
    map.zones.forEachIndexed { i, zone ->
        val geo = zone.geojson.let {
            if (it is JsonPrimitive && it.isString) runCatching { Json.parseToJsonElement(it.content) }.getOrNull() else it
        } as? JsonObject ?: return@forEachIndexed
        collect(geo)
        val color = zone.color ?: hex(Blue)
        add(
            "zone-$i", geo.toString(),
            FillLayer("zone-$i", "zone-$i").apply { setProperties(fillColor(color), fillOpacity(0.2f)) },
            LineLayer("zone-$i-line", "zone-$i").apply { setProperties(lineColor(color), lineWidth(2f)) }
        )
    }
    // A route break starts a new stretch; a point not accepted for the route ends one and is left out.
    map.gpsPoints.groupBy { it.workerId to (it.deliverySessionId ?: it.sessionId) }.values.forEachIndexed { i, points ->
        val stretches = mutableListOf(mutableListOf<MapGpsPointDto>())
        points.forEach {
            if (it.routeBreak || !it.acceptedForRoute) stretches += mutableListOf<MapGpsPointDto>()
            if (it.acceptedForRoute) {
                stretches.last() += it
                coordinates += LatLng(it.latitude, it.longitude)
            }
        }
        val lines = stretches.filter { it.size > 1 }.ifEmpty { return@forEachIndexed }
        add(
            "route-$i",
            lines.joinToString(",", """{"type":"MultiLineString","coordinates":[""", "]}") { line ->
                line.joinToString(",", "[", "]") { "[${it.longitude},${it.latitude}]" }
            },
            LineLayer("route-$i", "route-$i").apply { setProperties(lineColor(points[0].workerColor ?: hex(Green)), lineWidth(4f)) }
        )
    }
    map.workers.forEachIndexed { i, worker -> point("worker-$i", worker.latitude, worker.longitude, worker.color ?: hex(Blue)) }
    map.photos.forEachIndexed { i, photo -> point("photo-$i", photo.latitude, photo.longitude, hex(Ink)) }
    meetingPoint?.let { point("meeting-point", it.latitude, it.longitude, hex(Red)) }
    val distinct = coordinates.distinct()
    if (!hasFittedBounds && distinct.isNotEmpty()) {
        hasFittedBounds = true
        mapLibreMap?.moveCamera(
            if (distinct.size > 1) CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(distinct).build(), 48)
            else CameraUpdateFactory.newLatLngZoom(distinct[0], 15.0)
        )
    }
}
