/*
 * Invoked as a lazy list item, it hands the whole MainUiState to CampaignStatusNotice for display.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WorkScreenCampaignStatusItem(
    private val state: MainUiState
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            CampaignStatusNotice(state)
    }
}
