/*
 * Holds every value the main screen shows in one immutable data class: login and worker identity,
 * the campaign list and the selected campaign's map, tracking and sync status, report messages,
 * the meeting point, live supervisor data and alert preferences. Its defaults describe a
 * signed-out, idle screen with no campaign loaded.
 */
package es.lorvevio.buzoneo.ui

import es.lorvevio.buzoneo.data.remote.CampaignDto
import es.lorvevio.buzoneo.data.remote.CampaignMapDto
import es.lorvevio.buzoneo.data.remote.MeetingPointDto
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto

data class MainUiState(
    val isLoading: Boolean = false,
    val isAuthenticated: Boolean = false,
    val campaigns: List<CampaignDto> = emptyList(),
    val workerName: String = "Repartidor",
    val workerRole: String? = null,
    val tenantName: String? = null,
    val error: String? = null,
    val pendingQueueCount: Int = 0,
    val trackingEnabled: Boolean = false,
    val activeCampaignId: String? = null,
    val selectedCampaignId: String? = null,
    val mapData: CampaignMapDto? = null,
    val isMapLoading: Boolean = false,
    val lastSyncMessage: String? = null,
    val reportMessage: String? = null,
    val meetingPoint: MeetingPointDto? = null,
    val supervisorLive: SupervisorLiveDto? = null,
    val outsideZoneSoundEnabled: Boolean = true,
    val outsideZoneAlertIntervalSeconds: Int = 5,
    val quickVolumeShortcutEnabled: Boolean = false,
    val loginEmail: String = "",
    val rememberLogin: Boolean = false
)
