/*
 * Fills a flow row with four campaign metric pills, taking each value from the live summary and
 * falling back to the map when a summary value is missing.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import es.lorvevio.buzoneo.data.remote.CampaignLiveSummaryDto
import es.lorvevio.buzoneo.data.remote.CampaignMapDto
import kotlin.math.roundToInt

@Composable
internal fun FlowRowScope.CampaignMapSummaryMetrics(
    summary: CampaignLiveSummaryDto?,
    map: CampaignMapDto
) {
    MetricPill("${(summary?.coveredPercent ?: 0.0).roundToInt()}%", "cubierto", Green)
    MetricPill(
        (summary?.onlineWorkers ?: map.workers.count { it.connectionStatus == "online" }).toString(),
        "online",
        Blue
    )
    MetricPill((summary?.photoCount ?: map.photos.size).toString(), "fotos", Ink)
    // Battery has no map fallback and shows -- when missing.
    MetricPill(summary?.batteryPercent?.let { "$it%" } ?: "--", "batería", Green)
}
