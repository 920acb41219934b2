/*
 * Lists the photos from the loaded map data as a lazy-list item and lets the user open a map from
 * that list.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import es.lorvevio.buzoneo.data.remote.CampaignDto

internal class WorkScreenPhotoEvidenceItem(
    private val state: MainUiState,
    private val activeCampaign: CampaignDto?,
    private val onOpenCampaignMap: (String) -> Unit,
    private val onOpenFreeMap: () -> Unit
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
            // With no map data the list gets an empty list rather than null.
            PhotoEvidenceListCard(
                photos = state.mapData?.photos ?: emptyList(),
                mapLoading = state.isMapLoading,
                onOpenActiveCampaign = {
                    val campaignId = state.activeCampaignId ?: state.selectedCampaignId ?: activeCampaign?.id
                    if (campaignId != null) {
                        onOpenCampaignMap(campaignId)
                    } else {
                        // With no active id, no selected id and no active campaign this opens the
                        // free map, whereas the map item's entry card does nothing in that case.
                        onOpenFreeMap()
                    }
                }
            )
    }
}
