/*
 * Builds the photo report card from state held outside the item: the chosen image, note, incident
 * flag, capture mode and camera uri are MutableState objects owned by the caller, so their values
 * outlive this item. Taking a photo creates a new uri, clears quickCapture and stores the uri in
 * cameraUri before launching the camera, so both are set by the time the launcher returns its
 * result.
 */
package es.lorvevio.buzoneo.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

internal class WorkScreenPhotoReportItem(
    private val state: MainUiState,
    private val context: Context,
    private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    private val onSendPhotoReport: (Uri, String, Boolean) -> Unit,
    private val selectedImage: MutableState<Uri?>,
    private val reportNote: MutableState<String>,
    private val reportIncident: MutableState<Boolean>,
    private val quickCapture: MutableState<Boolean>,
    private val cameraUri: MutableState<Uri?>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
            // Reading through delegates makes the card recompose when the image, note or incident
            // flag changes.
            val uri by selectedImage
            val note by reportNote
            val incident by reportIncident
            // Send uses the values read in this composition and does nothing while no image is
            // selected.
            PhotoReportCard(
                selectedImage = uri,
                reportNote = note,
                reportIncident = incident,
                reportMessage = state.reportMessage,
                onTakePhoto = {
                    val photoUri = createPhotoUri(context)
                    quickCapture.value = false
                    cameraUri.value = photoUri
                    takePicture.launch(photoUri)
                },
                onReportNoteChange = { reportNote.value = it },
                onReportIncidentChange = { reportIncident.value = it },
                onSendPhotoReport = {
                    uri?.let { photoUri ->
                        onSendPhotoReport(photoUri, note, incident)
                    }
                }
            )
    }
}
