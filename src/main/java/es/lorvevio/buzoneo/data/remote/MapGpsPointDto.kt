/*
 * Holds one GPS point for a map, decoded by kotlinx.serialization: the snake_case JSON keys are
 * mapped to camelCase properties through SerialName, and the four id fields go through custom
 * serializers.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, latitude and longitude lack defaults, so JSON missing any of them fails to decode. A
 * point without accepted_for_route counts as accepted, while route_break and vehicle_confirmed
 * default to false.
 */
@Serializable
data class MapGpsPointDto(
    @Serializable(with = FlexibleStringSerializer::class) val id: String,
    @SerialName("worker_id") @Serializable(with = FlexibleNullableStringSerializer::class) val workerId: String? = null,
    @SerialName("worker_name") val workerName: String? = null,
    @SerialName("worker_color") val workerColor: String? = null,
    @SerialName("delivery_session_id") @Serializable(with = FlexibleNullableStringSerializer::class) val deliverySessionId: String? = null,
    @SerialName("session_id") @Serializable(with = FlexibleNullableStringSerializer::class) val sessionId: String? = null,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double? = null,
    @SerialName("accepted_for_route") val acceptedForRoute: Boolean = true,
    @SerialName("route_break") val routeBreak: Boolean = false,
    @SerialName("route_break_reason") val routeBreakReason: String? = null,
    @SerialName("speed_m_s") val speedMps: Double? = null,
    @SerialName("movement_mode") val movementMode: String? = null,
    @SerialName("vehicle_confirmed") val vehicleConfirmed: Boolean = false,
    @SerialName("recorded_at") val recordedAt: String? = null
)
