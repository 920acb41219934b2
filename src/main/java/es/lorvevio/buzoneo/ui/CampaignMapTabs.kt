/*
 * Draws four campaign screen tabs, keeping the selection in a shared mutable state that holds the
 * chosen tab's name; clicking a tab writes its name there.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
internal fun FlowRowScope.CampaignMapTabs(screen: MutableState<String>) {
    listOf("Campaña", "Mapa", "Fotos", "Reporte").forEach { tab ->
        if (screen.value == tab) {
            Button(
                onClick = { screen.value = tab },
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Blue)
            ) {
                CampaignMapFilledTabText(tab)
            }
        } else {
            OutlinedButton(onClick = { screen.value = tab }, shape = RoundedCornerShape(999.dp)) {
                CampaignMapOutlinedTabText(tab)
            }
        }
    }
}
