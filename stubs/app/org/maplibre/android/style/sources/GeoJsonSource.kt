// Stand-in for MapLibre's sources (see org/maplibre/android/MapLibre.kt).
package org.maplibre.android.style.sources

abstract class Source(val id: String)

class GeoJsonSource(id: String, val geoJson: String) : Source(id)
