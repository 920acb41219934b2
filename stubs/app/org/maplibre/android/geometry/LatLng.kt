// Stand-in for MapLibre's geometry (see org/maplibre/android/MapLibre.kt).
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val points: List<LatLng>) {
    class Builder {
        private val points = mutableListOf<LatLng>()
        fun includes(latLngs: List<LatLng>) = apply { points += latLngs }
        /** Like MapLibre's, it needs two points. */
        fun build() = LatLngBounds(points.also { require(it.size > 1) })
    }
}
