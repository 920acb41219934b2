package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import es.lorvevio.buzoneo.data.remote.MeetingPointDto

/**
 * The point a manager sent; once acknowledged its button stays off.
 */
@Composable
fun MeetingPointActiveCard(point: MeetingPointDto, onOpenFreeMap: () -> Unit, onAcknowledge: () -> Unit) {
    CardBlock(point.title) {
        point.message?.let { Text(it, color = Ink) }
        Text("${point.latitude}, ${point.longitude}", color = Muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onOpenFreeMap) { Text("Ver en mapa") }
            Button(onAcknowledge, enabled = !point.acknowledged) {
                Text(if (point.acknowledged) "Recibido" else "Confirmar")
            }
        }
    }
}
