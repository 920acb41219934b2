package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import es.lorvevio.buzoneo.data.remote.CampaignDto

/**
 * Start is off while this or another campaign runs; finish shows only on the running one.
 */
@Composable
fun CampaignCard(
    campaign: CampaignDto,
    isSelected: Boolean,
    isActive: Boolean,
    isOtherActive: Boolean,
    onSelect: (CampaignDto) -> Unit,
    onStart: (CampaignDto) -> Unit,
    onFinish: (CampaignDto) -> Unit,
    onOpenMap: (CampaignDto) -> Unit
) {
    CardBlock(campaign.name) {
        campaign.description?.let { Text(it, color = Muted) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ onSelect(campaign) }) { CampaignCardSelectedText(isSelected) }
            Button({ onStart(campaign) }, enabled = !isActive && !isOtherActive) {
                CampaignCardActionText(isActive, isOtherActive)
            }
            if (isActive) {
                Button({ onFinish(campaign) }, colors = ButtonDefaults.buttonColors(containerColor = Red)) {
                    Text("Finalizar")
                }
            }
            OutlinedButton({ onOpenMap(campaign) }) { Text("Mapa") }
        }
    }
}
