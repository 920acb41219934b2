/*
 * Renders one campaign card in a lazy list. It looks up the campaign at the given index in items
 * and derives its flags from the state's selected and active campaign ids. The start and map-open
 * callbacks are wrapped in action objects, which also get the shared pendingInstructionCampaign or
 * selectedTab holder.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import es.lorvevio.buzoneo.data.remote.CampaignDto

class CampaignItem(
    private val items: List<CampaignDto>,
    private val state: MainUiState,
    private val onSelectCampaign: (CampaignDto) -> Unit,
    private val onStartCampaign: (CampaignDto) -> Unit,
    private val onFinishCampaign: (CampaignDto) -> Unit,
    private val onOpenCampaignMap: (CampaignDto) -> Unit,
    private val pendingInstructionCampaign: MutableState<CampaignDto?>,
    private val selectedTab: MutableState<String>,
) {
     @Composable
     operator fun LazyItemScope.invoke(index: Int) {
                                // A list get throws for an index outside items, so the caller must
                                // pass indexes within its size.
                                val campaign = items[index]
                                // With activeCampaignId 7, campaign 3 gets isActive false and
                                // isOtherActive true; with no active id, both are false.
                                CampaignCard(
                                    campaign = campaign,
                                    isSelected = state.selectedCampaignId == campaign.id,
                                    isActive = state.activeCampaignId == campaign.id,
                                    isOtherActive = state.activeCampaignId != null && state.activeCampaignId != campaign.id,
                                    onSelect = onSelectCampaign,
                                    onStart = remember(onStartCampaign) {
                                        // Keyed on the callback, so the same action instance
                                        // survives recompositions until onStartCampaign itself
                                        // changes.
                                        StartCampaignAction(onStartCampaign, pendingInstructionCampaign)
                                    },
                                    onFinish = onFinishCampaign,
                                    onOpenMap = remember(onOpenCampaignMap) {
                                        OpenCampaignMapAction(
                                            onOpenCampaignMap = onOpenCampaignMap,
                                            selectedTab = selectedTab,
                                        )
                                    },
                                )
    }
}
