package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * geojson is a GeoJSON Feature or geometry, as an object or as a string holding it.
 */
@Serializable
data class ZoneDto(
    @Serializable(with = FlexibleNullableStringSerializer::class) val id: String? = null,
    val name: String? = null,
    val type: String? = null,
    val color: String? = null,
    val geojson: JsonElement = JsonNull,
)
