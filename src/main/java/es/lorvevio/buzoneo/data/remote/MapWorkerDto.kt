/*
 * Decodes one worker's map entry with kotlinx.serialization, mapping snake_case keys and reading
 * id and battery level through custom serializers.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so decoding fails without them; other keys may be absent and
 * become null.
 */
@Serializable
data class MapWorkerDto(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    val name: String,
    val color: String? = null,
    @SerialName("last_recorded_at")
    val lastRecordedAt: String? = null,
    @SerialName("battery_level")
    @Serializable(with = FlexibleNullableIntSerializer::class)
    val batteryLevel: Int? = null,
    @SerialName("connection_status")
    val connectionStatus: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
