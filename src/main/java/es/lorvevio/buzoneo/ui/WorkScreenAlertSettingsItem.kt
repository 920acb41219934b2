/*
 * Shows the alert settings card as a lazy-list item, passing the UI state and both alert callbacks
 * through unchanged.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The class is itself a composable function of LazyItemScope, so an instance can be handed over as
 * item content.
 */
internal class WorkScreenAlertSettingsItem(
    private val state: MainUiState,
    private val onToggleZoneAlertSound: (Boolean) -> Unit,
    private val onChangeZoneAlertInterval: (Int) -> Unit
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
            AlertSettingsCard(
                state = state,
                onToggleZoneAlertSound = onToggleZoneAlertSound,
                onChangeZoneAlertInterval = onChangeZoneAlertInterval
            )
    }
}
