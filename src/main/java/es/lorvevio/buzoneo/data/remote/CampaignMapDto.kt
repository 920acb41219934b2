package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Everything one map shows. The free map uses the campaign id "free".
 */
@Serializable
data class CampaignMapDto(
    val campaign: CampaignMapCampaignDto,
    val zones: List<ZoneDto> = emptyList(),
    val workers: List<MapWorkerDto> = emptyList(),
    val photos: List<MapPhotoDto> = emptyList(),
    @SerialName("gps_points") val gpsPoints: List<MapGpsPointDto> = emptyList(),
    val summary: CampaignLiveSummaryDto? = null,
)
