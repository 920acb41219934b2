package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingPointDto(
    @Serializable(with = FlexibleStringSerializer::class) val id: String,
    val title: String = "Punto de encuentro",
    val message: String? = null,
    val latitude: Double,
    val longitude: Double,
    val acknowledged: Boolean = false,
    @SerialName("arrival_radius_meters") val arrivalRadiusMeters: Double? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
