package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import es.lorvevio.buzoneo.data.remote.CampaignDto

/**
 * The closed map: opens the active or selected campaign's map, or the free delivery map.
 */
@Composable
fun MapEntryCard(activeCampaign: CampaignDto?, onOpenActiveCampaign: () -> Unit, onOpenFreeMap: () -> Unit) {
    CardBlock(title = "Mapa") {
        Text(activeCampaign?.name ?: "Elige una campaña para ver su mapa.", color = Muted)
        Button(onClick = onOpenActiveCampaign, modifier = Modifier.fillMaxWidth()) {
            Text("Ver mapa de campaña")
        }
        OutlinedButton(onClick = onOpenFreeMap, modifier = Modifier.fillMaxWidth()) {
            Text("Ver mapa libre")
        }
    }
}
