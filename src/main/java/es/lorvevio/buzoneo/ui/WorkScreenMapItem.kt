/*
 * Shows either an entry card or the campaign map card in the work list, chosen from the map fields
 * of MainUiState. Both cards' buttons call the same open-map callbacks, resolving a campaign id
 * from state first.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import es.lorvevio.buzoneo.data.remote.CampaignDto

internal class WorkScreenMapItem(
    private val state: MainUiState,
    private val onCloseMap: () -> Unit,
    private val onOpenFreeMap: () -> Unit,
    private val onOpenCampaignMap: (String) -> Unit,
    private val activeCampaign: CampaignDto?
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
            // The entry card shows only when no map is loaded and none is loading; once loading
            // starts the map card takes over, so it can show loading before data arrives.
            if (state.mapData == null && !state.isMapLoading) {
                MapEntryCard(
                    activeCampaign = activeCampaign,
                    onOpenActiveCampaign = {
                        val campaignId = state.activeCampaignId ?: state.selectedCampaignId ?: activeCampaign?.id
                        if (campaignId != null) {
                            // The id is taken from the active id, then the selected id, then the
                            // active campaign's own id; if all are null the tap does nothing.
                            onOpenCampaignMap(campaignId)
                        }
                    },
                    onOpenFreeMap = onOpenFreeMap
                )
            } else {
                CampaignMapCard(
                    mapData = state.mapData,
                    mapLoading = state.isMapLoading,
                    meetingPoint = state.meetingPoint,
                    onCloseMap = onCloseMap,
                    onOpenFreeOrCampaign = {
                        if (state.mapData?.campaign?.id == "free") {
                            // The campaign id "free" marks the free map, so it is reopened through
                            // the free-map callback rather than by id.
                            onOpenFreeMap()
                        } else {
                            // Only the selected id is used here; with none selected the tap does
                            // nothing.
                            state.selectedCampaignId?.let(onOpenCampaignMap)
                        }
                    }
                )
            }
    }
}
