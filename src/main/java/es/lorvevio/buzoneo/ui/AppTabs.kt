package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A menu button naming the current section; it opens a dialog listing every section, the
 * current one filled.
 */
@Composable
fun AppTabs(selectedTab: String, onTabSelected: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    OutlinedButton({ open = true }, Modifier.fillMaxWidth()) { Text("☰ $selectedTab") }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton({ open = false }) { Text("Cerrar") } },
            title = { Text("Secciones") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf("Campaña", "Mapa", "Fotos", "Reporte", "Ajustes", "Encuentro", "Permisos", "Cuenta").forEach { tab ->
                        val select = { open = false; onTabSelected(tab) }
                        if (tab == selectedTab) {
                            Button(select, Modifier.fillMaxWidth()) { AppMenuDialogButtonText(tab) }
                        } else {
                            OutlinedButton(select, Modifier.fillMaxWidth()) { AppMenuDialogOutlinedButtonText(tab) }
                        }
                    }
                }
            }
        )
    }
}
