package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import es.lorvevio.buzoneo.data.remote.MapPhotoDto

/**
 * The photos of the loaded map, newest as the server sends them; the button loads the map.
 */
@Composable
fun PhotoEvidenceListCard(photos: List<MapPhotoDto>, mapLoading: Boolean, onOpenActiveCampaign: () -> Unit) {
    CardBlock("Fotos y evidencias") {
        if (mapLoading) CircularProgressIndicator()
        if (photos.isEmpty()) Text("Sin fotos cargadas.", color = Muted)
        photos.forEach { photo ->
            Text(
                listOfNotNull(if (photo.type == "incident") "Incidencia" else "Evidencia", photo.note, photo.workerName)
                    .joinToString(" · "),
                color = if (photo.type == "incident") Red else Ink
            )
        }
        OutlinedButton(onOpenActiveCampaign, Modifier.fillMaxWidth()) { Text("Cargar fotos") }
    }
}
