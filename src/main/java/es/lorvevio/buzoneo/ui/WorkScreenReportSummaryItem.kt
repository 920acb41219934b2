/*
 * Places the report summary card in the work list, passing the whole UI state and the possibly
 * null active campaign unchanged.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import es.lorvevio.buzoneo.data.remote.CampaignDto

internal class WorkScreenReportSummaryItem(
    private val state: MainUiState,
    private val activeCampaign: CampaignDto?
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
            ReportSummaryCard(
                state = state,
                activeCampaign = activeCampaign
            )
    }
}
