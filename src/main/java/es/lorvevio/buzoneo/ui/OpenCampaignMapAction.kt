package es.lorvevio.buzoneo.ui

import androidx.compose.runtime.MutableState
import es.lorvevio.buzoneo.data.remote.CampaignDto

class OpenCampaignMapAction(
    private val onOpenCampaignMap: (CampaignDto) -> Unit,
    private val selectedTab: MutableState<String>,
) : (CampaignDto) -> Unit {
    /**
     * Moves to the map section, then loads the campaign's map.
     */
    override fun invoke(campaign: CampaignDto) {
        selectedTab.value = "Mapa"
        onOpenCampaignMap(campaign)
    }
}
