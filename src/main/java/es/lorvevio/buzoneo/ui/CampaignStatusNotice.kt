package es.lorvevio.buzoneo.ui

import androidx.compose.runtime.Composable

/**
 * What is running now: the active campaign, free delivery or nothing.
 */
@Composable
fun CampaignStatusNotice(state: MainUiState) {
    val active = state.activeCampaignId
    Notice(
        when {
            active != null -> "Campaña en curso: ${state.campaigns.firstOrNull { it.id == active }?.name ?: active}"
            state.trackingEnabled -> "Reparto libre en curso"
            else -> "Sin reparto en curso"
        },
        if (state.trackingEnabled) Green else Muted
    )
}
