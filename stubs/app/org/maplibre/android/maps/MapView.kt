// Stand-in for MapLibre's MapView, MapLibreMap and Style (see org/maplibre/android/MapLibre.kt).
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap()
    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onStop() {}
    fun onDestroy() {}
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapLibreMap internal constructor() {
    var style: Style? = null
        private set
    /** The last camera move asked for. */
    var camera: CameraUpdate? = null
        private set

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) = callback.onStyleLoaded(Style().also { style = it })
    fun moveCamera(update: CameraUpdate) {
        camera = update
    }
}

/** Like MapLibre's, adding an id already there throws. */
class Style {
    val sources = mutableListOf<Source>()
    val layers = mutableListOf<Layer>()

    fun addSource(source: Source) {
        check(sources.none { it.id == source.id }) { source.id }
        sources += source
    }
    fun removeSource(id: String) = sources.removeAll { it.id == id }
    fun addLayer(layer: Layer) {
        check(layers.none { it.id == layer.id }) { layer.id }
        layers += layer
    }
    fun removeLayer(id: String) = layers.removeAll { it.id == id }

    class Builder {
        /**
         * The JSON is ignored here, so a loaded Style starts with no sources or layers, unlike
         * MapLibre, where those declared in the style JSON exist once it loads.
         */
        fun fromJson(json: String) = this
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
