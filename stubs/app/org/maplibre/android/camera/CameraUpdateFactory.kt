// Stand-in for MapLibre's camera updates (see org/maplibre/android/MapLibre.kt).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

/** The bounds to fit, or the point to centre. */
class CameraUpdate internal constructor(val bounds: LatLngBounds?, val target: LatLng?)

object CameraUpdateFactory {
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds, null)
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate(null, latLng)
}
