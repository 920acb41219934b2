package es.lorvevio.buzoneo.ui

import androidx.compose.runtime.MutableState
import es.lorvevio.buzoneo.data.remote.CampaignDto

class StartCampaignAction(
    private val onStartCampaign: (CampaignDto) -> Unit,
    private val pendingInstructionCampaign: MutableState<CampaignDto?>,
) : (CampaignDto) -> Unit {
    /**
     * A campaign with instructions waits in pendingInstructionCampaign for the dialog; one
     * without starts at once.
     */
    override fun invoke(campaign: CampaignDto) {
        if (campaign.instructions.isNullOrBlank()) onStartCampaign(campaign) else pendingInstructionCampaign.value = campaign
    }
}
