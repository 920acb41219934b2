/*
 * Runs ActionCard with a fixed UI state and four callbacks, as an item body called as an extension
 * on LazyItemScope.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ActionCardItem(
    private val state: MainUiState,
    private val onStartFree: () -> Unit,
    private val onStopTracking: () -> Unit,
    private val onOpenFreeMap: () -> Unit,
    private val onRefreshCampaigns: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ActionCard(state, onStartFree, onStopTracking, onOpenFreeMap, onRefreshCampaigns)
    }
}
