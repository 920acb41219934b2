/*
 * Chooses a campaign card's action label from two flags.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CampaignCardActionText(
    active: Boolean,
    blockedByOtherActiveCampaign: Boolean
) {
    Text(
        when {
            active -> "En curso"
            blockedByOtherActiveCampaign -> "Bloqueada"
            else -> "Iniciar"
        }
    )
}
