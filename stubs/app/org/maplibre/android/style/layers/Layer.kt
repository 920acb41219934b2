// Stand-in for MapLibre's layers and their properties (see org/maplibre/android/MapLibre.kt).
package org.maplibre.android.style.layers

abstract class Layer(val id: String, val sourceId: String) {
    val properties = mutableMapOf<String, Any>()
    fun setProperties(vararg values: PropertyValue<*>) = values.forEach { properties[it.name] = it.value }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)
class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)
class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)

class PropertyValue<T : Any>(val name: String, val value: T)

object PropertyFactory {
    fun fillColor(value: String) = PropertyValue("fill-color", value)
    fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    fun lineColor(value: String) = PropertyValue("line-color", value)
    fun lineWidth(value: Float) = PropertyValue("line-width", value)
    fun circleColor(value: String) = PropertyValue("circle-color", value)
    fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
}
