package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MeetingPointCreateRequest(
    val latitude: Double,
    val longitude: Double,
    val title: String?,
    val message: String?,
)
