/*
 * Shows a campaign card's selection label, switching between two fixed strings by the selected
 * flag.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CampaignCardSelectedText(selected: Boolean) {
    Text(if (selected) "Seleccionada" else "Elegir")
}
