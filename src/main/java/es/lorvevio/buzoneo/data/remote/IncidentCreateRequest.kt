package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IncidentCreateRequest(
    @SerialName("campaign_id") val campaignId: String,
    val category: String,
    val severity: String,
    val description: String,
    val latitude: Double?,
    val longitude: Double?,
)
