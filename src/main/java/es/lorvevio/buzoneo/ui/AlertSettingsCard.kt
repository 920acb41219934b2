package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Sound when leaving the zone, and how often the alert repeats (the intervals TokenStore keeps).
 */
@Composable
fun AlertSettingsCard(
    state: MainUiState,
    onToggleZoneAlertSound: (Boolean) -> Unit,
    onChangeZoneAlertInterval: (Int) -> Unit
) {
    CardBlock("Alertas de zona") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Sonido fuera de zona", Modifier.weight(1f), color = Ink)
            Switch(state.outsideZoneSoundEnabled, onToggleZoneAlertSound)
        }
        Text("Repetir aviso cada", color = Muted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(5, 10, 15, 30, 60).forEach { seconds ->
                FilterChip(seconds == state.outsideZoneAlertIntervalSeconds, { onChangeZoneAlertInterval(seconds) }, { Text("$seconds s") })
            }
        }
    }
}
