package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupervisorCommandRequest(
    @SerialName("worker_ids") val workerIds: List<String>,
    val command: String,
    @SerialName("campaign_id") val campaignId: String? = null,
)
