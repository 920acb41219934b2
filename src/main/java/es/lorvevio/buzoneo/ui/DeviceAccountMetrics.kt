/*
 * Shows four device pills: a fixed server label, the pending send queue count, the running Android
 * SDK level and a fixed version.
 */
package es.lorvevio.buzoneo.ui

import android.os.Build
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
internal fun FlowRowScope.DeviceAccountMetrics(state: MainUiState) {
    MetricPill("ACME", "Servidor", Green)
    MetricPill(state.pendingQueueCount.toString(), "por enviar", Ink)
    MetricPill(Build.VERSION.SDK_INT.toString(), "Android", Green)
    MetricPill("1.0.42", "versión", Blue)
}
