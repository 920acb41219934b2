/*
 * Mutable holder for one MapLibre map, its style and bounds-fit flags, and the IDs of sources and
 * layers added at run time.
 */
package es.lorvevio.buzoneo.ui

import org.maplibre.android.maps.MapLibreMap

internal class NativeMapState {
    var mapLibreMap: MapLibreMap? = null
    var styleReady: Boolean = false
    var hasFittedBounds: Boolean = false
    val dynamicSourceIds = mutableSetOf<String>()
    val dynamicLayerIds = mutableSetOf<String>()
}
