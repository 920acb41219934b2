package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Live summary for management roles: active campaigns, workers and open alerts.
 */
@Serializable
data class SupervisorLiveDto(
    val campaigns: List<CampaignDto> = emptyList(),
    val workers: List<MapWorkerDto> = emptyList(),
    val alerts: List<JsonObject> = emptyList(),
)
