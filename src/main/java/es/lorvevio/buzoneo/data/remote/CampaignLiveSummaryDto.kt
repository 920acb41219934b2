/*
 * Live per-campaign figures from the server, mapped from snake_case keys. Every field has a
 * default, so a missing key decodes to zero, or to null for battery.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CampaignLiveSummaryDto(
    @SerialName("covered_percent") val coveredPercent: Double = 0.0,
    @SerialName("online_workers") val onlineWorkers: Int = 0,
    @SerialName("worker_count") val workerCount: Int = 0,
    @SerialName("photo_count") val photoCount: Int = 0,
    @SerialName("battery_percent") val batteryPercent: Int? = null,
    @SerialName("route_count") val routeCount: Int = 0
)
