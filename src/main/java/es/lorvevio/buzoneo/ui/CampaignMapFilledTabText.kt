/*
 * Draws the selected campaign map tab's label at 12 sp inside the filled tab button.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.CampaignMapFilledTabText(tab: String) {
    Text(tab, fontSize = 12.sp)
}
