package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each permission with its state; the buttons open the request or the settings screen.
 */
@Composable
fun PermissionsScreen(
    permissionState: DevicePermissionState,
    onRequestBasicPermissions: () -> Unit,
    onRequestBackgroundLocation: () -> Unit,
    onRequestIgnoreBatteryOptimizations: () -> Unit,
    onOpenNotificationSettings: () -> Unit
) {
    CardBlock("Permisos") {
        listOf(
            "Ubicación" to permissionState.location,
            "Ubicación en segundo plano" to permissionState.backgroundLocation,
            "Cámara" to permissionState.camera,
            "Notificaciones" to permissionState.notifications,
            "Sin optimización de batería" to permissionState.batteryOptimizationIgnored
        ).forEach { (name, granted) ->
            Text("$name: ${if (granted) "concedido" else "pendiente"}", color = if (granted) Green else Red)
        }
        listOf(
            "Conceder ubicación, cámara y avisos" to onRequestBasicPermissions,
            "Ubicación en segundo plano" to onRequestBackgroundLocation,
            "Ignorar optimización de batería" to onRequestIgnoreBatteryOptimizations,
            "Ajustes de notificaciones" to onOpenNotificationSettings
        ).forEach { (label, onClick) ->
            OutlinedButton(onClick, Modifier.fillMaxWidth()) { Text(label) }
        }
    }
}
