package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GpsPointDto(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double?,
    val altitude: Double?,
    val speed: Double?,
    val heading: Double?,
    @SerialName("battery_level") val batteryLevel: Int?,
    val provider: String?,
    @SerialName("connection_status") val connectionStatus: String?,
    @SerialName("is_mocked") val isMocked: Boolean,
    @SerialName("recorded_at") val recordedAt: String,
)
