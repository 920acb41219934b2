/*
 * Renders a card where a supervisor types a latitude, a longitude and an optional message, then
 * sends them as a meeting point. The three text fields read and write MutableState holders passed
 * in by the caller, so the caller owns the typed text. Pressing the button parses both coordinates
 * and forwards them, with a fixed title and the message, to onSendMeetingPoint.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The holders keep raw text rather than numbers, so partly typed values such as "-3." or an empty
 * field can be shown while editing.
 */
internal class SupervisorMeetingPointItem(
    val onSendMeetingPoint: (Double, Double, String, String?) -> Unit,
    val latitude: MutableState<String>,
    val longitude: MutableState<String>,
    val message: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CardBlock(title = "Punto de encuentro") {
            // Each coordinate field takes weight(1f), so the two split the row width equally.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedTextField(
                    value = latitude.value,
                    onValueChange = {
                        latitude.value = it
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Latitud") }
                )
                OutlinedTextField(
                    value = longitude.value,
                    onValueChange = {
                        longitude.value = it
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Longitud") }
                )
            }
            OutlinedTextField(
                value = message.value,
                onValueChange = {
                    message.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Mensaje") }
            )
            // The fields are not cleared after sending, so pressing again resends the same point.
            Button(
                onClick = {
                    val latValue: Double? = latitude.value.toDoubleOrNull()
                    val lngValue: Double? = longitude.value.toDoubleOrNull()
                    if (latValue != null && lngValue != null) {
                        // A blank message is sent as null
                        onSendMeetingPoint(
                            latValue,
                            lngValue,
                            "Punto de encuentro actual",
                            message.value.ifBlank { null }
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Enviar punto de encuentro") }
            )
        }
    }
}
