/*
 * Wraps one campaign so it can be invoked like a composable inside a RowScope, showing a
 * single-line label made of "Abrir" and the campaign name.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import es.lorvevio.buzoneo.data.remote.CampaignMapCampaignDto

internal class CampaignButtonContent(
    val campaign: CampaignMapCampaignDto
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = "Abrir ${campaign.name}",
            maxLines = 1
        )
    }
}
