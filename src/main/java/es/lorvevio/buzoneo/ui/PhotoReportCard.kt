package es.lorvevio.buzoneo.ui

import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Photo, note and incident flag of one report; sending needs a photo.
 */
@Composable
fun PhotoReportCard(
    selectedImage: Uri?,
    reportNote: String,
    reportIncident: Boolean,
    reportMessage: String?,
    onTakePhoto: () -> Unit,
    onReportNoteChange: (String) -> Unit,
    onReportIncidentChange: (Boolean) -> Unit,
    onSendPhotoReport: () -> Unit
) {
    CardBlock("Reporte con foto") {
        OutlinedButton(onTakePhoto, Modifier.fillMaxWidth()) {
            Text(if (selectedImage == null) "Hacer foto" else "Repetir foto")
        }
        OutlinedTextField(reportNote, onReportNoteChange, Modifier.fillMaxWidth(), label = { Text("Nota") })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(reportIncident, onReportIncidentChange)
            Text("Es una incidencia", color = Ink)
        }
        Button(onSendPhotoReport, Modifier.fillMaxWidth(), enabled = selectedImage != null) { Text("Enviar reporte") }
        reportMessage?.let { Text(it, color = Blue) }
    }
}
