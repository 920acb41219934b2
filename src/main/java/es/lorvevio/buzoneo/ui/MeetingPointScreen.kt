package es.lorvevio.buzoneo.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import es.lorvevio.buzoneo.data.remote.MeetingPointDto

@Composable
fun MeetingPointScreen(meetingPoint: MeetingPointDto?, onOpenFreeMap: () -> Unit, onAcknowledgeMeetingPoint: () -> Unit) {
    if (meetingPoint != null) {
        MeetingPointActiveCard(meetingPoint, onOpenFreeMap, onAcknowledgeMeetingPoint)
    } else {
        CardBlock("Punto de encuentro") { Text("No hay punto de encuentro activo.", color = Muted) }
    }
}
