/*
 * Holds the main screen's state for login, campaigns, tracking, maps, supervision and photo
 * reports, and turns UI actions into repository calls. Each action launches a coroutine in
 * viewModelScope, calls the repository, and writes a new MainUiState into one MutableStateFlow,
 * which the UI reads through the read-only state. Most actions end by calling loadCampaigns, which
 * rebuilds the whole state from the repository but carries over the map data and the sync and
 * report messages. Offline photo reports and failed photo reports hand off to a
 * network-constrained WorkManager job.
 */
package es.lorvevio.buzoneo.ui

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.sync.SyncWorker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = (application as Ig1BuzoneoApplication).repository

    /**
     * Before login only the remembered email and the remember flag are filled in; every other
     * field starts at MainUiState's defaults.
     */
    private val mutableState = MutableStateFlow(
        MainUiState(
          loginEmail = repository.rememberedEmail().orEmpty(),
          rememberLogin = repository.rememberLogin(),
        )
    )
    val state: StateFlow<MainUiState> = mutableState

    /**
     * The campaign load runs at creation only when the repository already holds a session, so a
     * restored session skips the login form.
     */
    init {
        if (repository.hasSession()) {
            loadCampaigns()
        }
    }

    /**
     * loadCampaigns launches its own coroutine, so this runCatching catches only login failures; a
     * failing campaign load reports through loadCampaigns' own onFailure, and isLoading stays true
     * until that load finishes.
     */
    fun login(email: String, password: String, rememberUser: Boolean) = viewModelScope.launch {
        mutableState.value = mutableState.value.copy(isLoading = true, error = null)
        runCatching {
            repository.login(email, password, rememberUser)
            loadCampaigns()
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(isLoading = false, error = error.message)
        }
    }

    /**
     * Every call starts a new coroutine, so overlapping calls race and the last one to finish sets
     * the state.
     */
    fun loadCampaigns() = viewModelScope.launch {
        mutableState.value = mutableState.value.copy(isLoading = true, error = null)
        runCatching {
            repository.refreshIdentity()
            val campaigns = repository.campaigns()
            // Only non-management roles run remote commands, and they run before the pending count
            // and active campaign are read. The campaign list was fetched before the commands ran.
            // A command that fails is left for the next refresh; this one goes on.
            if (!repository.workerRole().isManagementRole()) {
                runCatching { processCommands() }
            }
            // The pending count is read after remote commands have run, so any local records those
            // commands queue are counted in this refresh.
            val pending = repository.pendingLocalCount()
            val meetingPoint = repository.meetingPoint()
            val supervisorLive = if (repository.workerRole().isManagementRole()) repository.supervisorLive() else null
            // Example: with no campaign selected, active campaign "c2" and list [c1, c2], the
            // selection becomes "c2"; with no active campaign it becomes "c1"; with an empty list
            // it stays null.
            val selectedCampaignId = mutableState.value.selectedCampaignId
                ?: repository.activeCampaign()
                ?: campaigns.firstOrNull()?.id
            // The state is built fresh rather than copied, so fields not passed here, such as
            // isLoading and error, take MainUiState's defaults instead of their earlier values.
            mutableState.value = MainUiState(
                isAuthenticated = true,
                campaigns = campaigns,
                workerName = repository.workerName(),
                workerRole = repository.workerRole(),
                tenantName = repository.tenantName(),
                pendingQueueCount = pending,
                trackingEnabled = repository.isTrackingEnabled(),
                activeCampaignId = repository.activeCampaign(),
                selectedCampaignId = selectedCampaignId,
                mapData = mutableState.value.mapData,
                isMapLoading = false,
                lastSyncMessage = mutableState.value.lastSyncMessage,
                reportMessage = mutableState.value.reportMessage,
                meetingPoint = meetingPoint,
                supervisorLive = supervisorLive,
                outsideZoneSoundEnabled = repository.isOutsideZoneSoundEnabled(),
                outsideZoneAlertIntervalSeconds = repository.outsideZoneAlertIntervalSeconds(),
                quickVolumeShortcutEnabled = repository.isQuickVolumeShortcutEnabled(),
                loginEmail = repository.rememberedEmail().orEmpty(),
                rememberLogin = repository.rememberLogin(),
            )
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(isLoading = false, error = error.message)
        }
    }

    fun startCampaign(campaignId: String) = viewModelScope.launch {
        runCatching {
            repository.startCampaign(campaignId)
            // reportMessage is set before the reload because loadCampaigns copies it forward, so
            // the message survives the rebuilt state.
            mutableState.value = mutableState.value.copy(error = null, reportMessage = "Campaña iniciada.")
            loadCampaigns()
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(error = "No se pudo iniciar campaña: ${error.message}")
        }
    }

    fun finishCampaign(campaignId: String) = viewModelScope.launch {
        runCatching {
            repository.finishCampaign(campaignId, "Finalizado desde app Android")
            mutableState.value = mutableState.value.copy(error = null, reportMessage = "Campaña finalizada.")
            loadCampaigns()
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(error = "No se pudo finalizar campaña: ${error.message}")
        }
    }

    fun startFreeTracking() = viewModelScope.launch {
        runCatching {
            repository.startFreeTracking()
            mutableState.value = mutableState.value.copy(error = null, reportMessage = "Reparto libre activado.")
            loadCampaigns()
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(error = "No se pudo iniciar reparto libre: ${error.message}")
        }
    }

    fun stopTracking() = viewModelScope.launch {
        runCatching {
            repository.stopTracking()
            mutableState.value = mutableState.value.copy(error = null, reportMessage = "Tracking detenido.")
            loadCampaigns()
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(error = "No se pudo detener tracking: ${error.message}")
        }
    }

    /**
     * Only the selection changes; map data is not loaded until loadCampaignMap is called.
     */
    fun selectCampaign(campaignId: String?) {
        mutableState.value = mutableState.value.copy(selectedCampaignId = campaignId)
    }

    fun loadCampaignMap(campaignId: String) = viewModelScope.launch {
        // The selection is updated before the fetch, so it stays on this campaign even if the map
        // fails to load.
        mutableState.value = mutableState.value.copy(selectedCampaignId = campaignId, isMapLoading = true, error = null)
        runCatching {
            repository.campaignMap(campaignId)
        }.onSuccess { map ->
            mutableState.value = mutableState.value.copy(mapData = map, isMapLoading = false)
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(
                isMapLoading = false,
                error = "No se pudo abrir el mapa. Actualiza la pantalla e inténtalo de nuevo.",
            )
        }
    }

    fun loadFreeMap() = viewModelScope.launch {
        mutableState.value = mutableState.value.copy(isMapLoading = true, error = null)
        runCatching {
            repository.freeMap()
        }.onSuccess { map ->
            mutableState.value = mutableState.value.copy(mapData = map, isMapLoading = false)
        }.onFailure {
            mutableState.value = mutableState.value.copy(
                isMapLoading = false,
                error = "No se pudo abrir el mapa de reparto libre. Actualiza la pantalla e inténtalo de nuevo.",
            )
        }
    }

    fun loadSupervisorFreeMap() = viewModelScope.launch {
        mutableState.value = mutableState.value.copy(isMapLoading = true, error = null)
        runCatching {
            repository.supervisorFreeMap()
        }.onSuccess { map ->
            mutableState.value = mutableState.value.copy(mapData = map, isMapLoading = false)
        }.onFailure {
            mutableState.value = mutableState.value.copy(
                isMapLoading = false,
                error = "No se pudo abrir el mapa de reparto libre. Actualiza la pantalla e inténtalo de nuevo.",
            )
        }
    }

    /**
     * Clearing mapData here matters because loadCampaigns carries the current map forward across
     * refreshes.
     */
    fun closeMap() {
        mutableState.value = mutableState.value.copy(mapData = null, isMapLoading = false)
    }

    /**
     * The setting is saved in the repository first, and the state mirrors it, so the next
     * loadCampaigns reads back the same value.
     */
    fun setOutsideZoneSoundEnabled(enabled: Boolean) {
        repository.setOutsideZoneSoundEnabled(enabled)
        mutableState.value = mutableState.value.copy(outsideZoneSoundEnabled = enabled)
    }

    fun setOutsideZoneAlertIntervalSeconds(seconds: Int) {
        repository.setOutsideZoneAlertIntervalSeconds(seconds)
        mutableState.value = mutableState.value.copy(outsideZoneAlertIntervalSeconds = seconds)
    }

    fun setQuickVolumeShortcutEnabled(enabled: Boolean) {
        repository.setQuickVolumeShortcutEnabled(enabled)
        mutableState.value = mutableState.value.copy(quickVolumeShortcutEnabled = enabled)
    }

    fun logout() = viewModelScope.launch {
        // Tracking is stopped while the session still exists, before logout clears it.
        repository.stopTracking()
        repository.logout()
        // The reset keeps only the remembered email and flag, so the next login form can be
        // prefilled.
        mutableState.value = MainUiState(
            loginEmail = repository.rememberedEmail().orEmpty(),
            rememberLogin = repository.rememberLogin(),
        )
    }

    fun refreshSupervisorLive() = viewModelScope.launch {
        // For roles that are not management this returns without touching the state, so
        // supervisorLive keeps its value, which loadCampaigns leaves null for those roles.
        if (!repository.workerRole().isManagementRole()) return@launch
        runCatching { repository.supervisorLive() }
            .onSuccess { mutableState.value = mutableState.value.copy(supervisorLive = it) }
            .onFailure { mutableState.value = mutableState.value.copy(error = "No se pudo actualizar supervision: ${it.message}") }
    }

    fun sendMeetingPoint(latitude: Double, longitude: Double, title: String?, message: String?) = viewModelScope.launch {
        runCatching {
            repository.createMeetingPoint(latitude, longitude, title, message)
        }.onSuccess {
            mutableState.value = mutableState.value.copy(reportMessage = "Punto de encuentro enviado.")
            // This launches a separate coroutine, so a failing supervision refresh sets its own
            // error and does not undo the success message.
            refreshSupervisorLive()
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(error = "No se pudo enviar punto de encuentro: ${error.message}")
        }
    }

    fun sendSupervisorCommand(workerId: String, command: String, campaignId: String? = null) = viewModelScope.launch {
        runCatching {
            // The single worker id is wrapped in a list; the message shown below depends only on
            // the command name, and unknown names fall back to "Orden enviada.".
            repository.sendSupervisorCommand(listOf(workerId), command, campaignId)
        }.onSuccess {
            mutableState.value = mutableState.value.copy(
                reportMessage = when (command) {
                    "start_free" -> "Reparto libre activado remotamente."
                    "finish_distribution" -> "Reparto finalizado remotamente."
                    "reassign_campaign" -> "Campaña reasignada."
                    "start_campaign" -> "Campaña activada remotamente."
                    else -> "Orden enviada."
                },
            )
            refreshSupervisorLive()
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(error = "No se pudo enviar la orden: ${error.message}")
        }
    }

    fun acknowledgeMeetingPoint() = viewModelScope.launch {
        // The meeting point is captured before the call, so the acknowledged copy is built from
        // the point the user saw.
        val meeting = mutableState.value.meetingPoint ?: return@launch
        // A failed acknowledgement is ignored: the state keeps acknowledged unchanged and no error
        // is shown.
        runCatching { repository.acknowledgeMeetingPoint(meeting.id) }
            .onSuccess { mutableState.value = mutableState.value.copy(meetingPoint = meeting.copy(acknowledged = true)) }
    }

    fun syncNow() = viewModelScope.launch {
        runCatching {
            val result = repository.syncPending(Build.MODEL)
            // Example: 3 accepted, 2 failed and no lastError give "Sync parcial: 3 lotes/eventos
            // OK, 2 con error." because trim drops the trailing space left by the empty error
            // text.
            val message = if (result.failedBatches > 0) {
                "Sync parcial: ${result.acceptedBatches} lotes/eventos OK, ${result.failedBatches} con error. ${result.lastError.orEmpty()}".trim()
            } else {
                "Sync OK: ${result.acceptedBatches} lotes/eventos enviados."
            }
            mutableState.value = mutableState.value.copy(lastSyncMessage = message)
            loadCampaigns()
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(lastSyncMessage = "Error de sync: ${error.message}")
        }
    }

    fun sendPhotoReport(imageUri: Uri, note: String, isIncident: Boolean) = viewModelScope.launch {
        // The campaign picked in the UI wins over the one being tracked; if both are missing or
        // blank, nothing is read or sent.
        val campaignId = mutableState.value.selectedCampaignId ?: mutableState.value.activeCampaignId
        if (campaignId.isNullOrBlank()) {
            mutableState.value = mutableState.value.copy(reportMessage = "Selecciona una campaña para subir foto/reporte.")
            return@launch
        }
        runCatching {
            // The whole image is read into memory before it is handed to the repository; a null
            // stream from the resolver becomes an error and goes to onFailure.
            val bytes = getApplication<Application>().contentResolver.openInputStream(imageUri)?.use { it.readBytes() }
                ?: error("No se pudo leer la imagen.")
            val sent = repository.sendPhotoReport(campaignId, note, isIncident, bytes)
            // A false result means the report was stored locally rather than sent, so a background
            // sync is queued instead of reloading the map.
            if (sent) {
                mutableState.value = mutableState.value.copy(reportMessage = if (isIncident) "Incidencia enviada correctamente." else "Evidencia enviada correctamente.")
                loadCampaignMap(campaignId)
            } else {
                enqueueBackgroundSync()
                mutableState.value = mutableState.value.copy(reportMessage = "Sin conexión: reporte guardado y se sincronizará automáticamente.")
            }
            // The reload runs in both branches so the pending queue count reflects the report just
            // stored or sent.
            loadCampaigns()
        }.onFailure { error ->
            enqueueBackgroundSync()
            mutableState.value = mutableState.value.copy(reportMessage = "No se pudo enviar el reporte: ${error.message}")
        }
    }

    /**
     * Each call enqueues a new independent one-time request, so repeated calls can queue several
     * sync jobs; each waits until the device has a network connection.
     */
    private fun enqueueBackgroundSync() {
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(getApplication()).enqueue(request)
    }

    // Runs the pending remote orders for this device and acknowledges each one.
    private suspend fun processCommands() {
        // All commands are fetched once and run in list order, so a later command sees the changes
        // made by earlier ones.
        val commands = repository.commands()
        commands.forEach { command ->
            when (command.command) {
                "start_free" -> repository.startFreeTracking()
                "finish_distribution" -> {
                    // The active campaign is read at this point, so a start_campaign earlier in
                    // the same list decides which campaign gets finished; with none active,
                    // tracking is just stopped.
                    val active = repository.activeCampaign()
                    if (active != null) repository.finishCampaign(active, "Finalizado remotamente por encargado")
                    else repository.stopTracking()
                }
                "reassign_campaign", "start_campaign" -> {
                    // If the payload is not a JSON object, has no campaign_id, or it is JSON null,
                    // nothing is started but the command is still acknowledged.
                    val campaignId = (command.payload as? JsonObject)?.get("campaign_id")?.jsonPrimitive?.contentOrNull
                    if (campaignId != null) repository.startCampaign(campaignId)
                }
            }
            // Acknowledgement comes only after the command has run. If a command throws, it stays
            // unacknowledged and the rest of the list is skipped until the next refresh.
            // Unrecognised command names still reach this line and are acknowledged without effect.
            repository.acknowledgeCommand(command.id)
        }
    }
}
