package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Management roles work from the web panel; here they only get the live summary and the meeting
 * point form.
 */
@Composable
fun ManagementWebOnlyScreen(
    state: MainUiState,
    onLogout: () -> Unit,
    onRefreshSupervisorLive: () -> Unit,
    onSendMeetingPoint: (Double, Double, String, String?) -> Unit
) {
    val latitude = remember { mutableStateOf("") }
    val longitude = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            CardBlock("Acceso desde el panel web") {
                Text(
                    "${state.workerName}, la app móvil es solo para repartidores. Administradores y encargados " +
                        "deben iniciar sesión desde https://track.example/login",
                    color = Muted
                )
                OutlinedButton(onLogout, Modifier.fillMaxWidth()) { Text("Cerrar sesión") }
            }
        }
        state.error?.let { item { Notice(it, Red) } }
        state.reportMessage?.let { item { Notice(it, Green) } }
        state.supervisorLive?.let { item { SupervisorLiveItem(it, onRefreshSupervisorLive)(this) } }
        item { SupervisorMeetingPointItem(onSendMeetingPoint, latitude, longitude, message)(this) }
    }
}
