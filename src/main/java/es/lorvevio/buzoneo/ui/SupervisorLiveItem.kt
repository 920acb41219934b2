/*
 * Renders one lazy-list item: a card titled for live supervision. It sums up how many campaigns,
 * workers and alerts the snapshot holds in one muted line, with a full-width button that calls the
 * supplied refresh callback.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto

internal class SupervisorLiveItem(
    val live: SupervisorLiveDto,
    val onRefresh: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CardBlock(title = "Supervisión en tiempo real") {
            // The counts are list sizes, so 3 campaigns, 12 workers and 0 alerts read "3 campañas
            // activas · 12 usuarios · 0 alertas".
            Text(
                text = "${live.campaigns.size} campañas activas · " +
                    "${live.workers.size} usuarios · ${live.alerts.size} alertas",
                color = Muted
            )
            // Pressing only invokes onRefresh, because live is a fixed val.
            Button(
                onClick = onRefresh,
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Actualizar") }
            )
        }
    }
}
