/*
 * Connects the remote API, the local queue database and the TokenStore, which holds the session,
 * identity, tracking flags and last location. Login saves the token and identity. Campaign start,
 * finish and free tracking change the active campaign and tracking flag only after the server call
 * returns. GPS points and failed photo reports wait in the database until syncPending sends GPS
 * first, then queued events, and folds both results into one SyncSummary. Most calls turn remote
 * failures into IllegalStateException with readableMessage text, while the command, meeting-point
 * and supervisor calls pass exceptions to the caller unchanged.
 */
package es.lorvevio.buzoneo.repository

import android.util.Base64
import es.lorvevio.buzoneo.data.local.Ig1Database
import es.lorvevio.buzoneo.data.local.QueuedEvent
import es.lorvevio.buzoneo.data.local.QueuedGpsPoint
import es.lorvevio.buzoneo.data.remote.ApiService
import es.lorvevio.buzoneo.data.remote.CampaignDto
import es.lorvevio.buzoneo.data.remote.CampaignMapDto
import es.lorvevio.buzoneo.data.remote.DeviceCommandDto
import es.lorvevio.buzoneo.data.remote.GpsBatchRequest
import es.lorvevio.buzoneo.data.remote.GpsPointDto
import es.lorvevio.buzoneo.data.remote.IncidentCreateRequest
import es.lorvevio.buzoneo.data.remote.LoginRequest
import es.lorvevio.buzoneo.data.remote.MeetingPointCreateRequest
import es.lorvevio.buzoneo.data.remote.MeetingPointDto
import es.lorvevio.buzoneo.data.remote.MobileUser
import es.lorvevio.buzoneo.data.remote.SupervisorCommandRequest
import es.lorvevio.buzoneo.data.remote.SupervisorCommandResponse
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto
import es.lorvevio.buzoneo.data.security.TokenStore
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.HttpException

class BuzoneoRepository(
    private val api: ApiService,
    private val database: Ig1Database,
    private val tokenStore: TokenStore
) {

    /**
     * Result of a sync run. In syncGps, acceptedBatches counts whole batches plus single points
     * resent after a batch fails, and failedBatches counts each failed batch once, so the two can
     * overlap. The pending counts are read from the database after sending.
     */
    data class SyncSummary(
        val acceptedBatches: Int,
        val failedBatches: Int,
        val pendingPoints: Int,
        val pendingEvents: Int = 0,
        val lastError: String? = null
    )

    /**
     * Any API failure is rethrown as IllegalStateException with a readable message, so nothing is
     * stored unless login succeeds. Tracking is then switched off, so a new session does not
     * resume tracking from an earlier one.
     */
    suspend fun login(email: String, password: String, rememberUser: Boolean) {
        val response = runCatching {
            api.login(LoginRequest(email, password, "Demo Track Android"))
        }.getOrElse { throw IllegalStateException(readableMessage(it)) }

        tokenStore.saveToken(response.token)
        saveMobileIdentity(response.user)
        tokenStore.setRememberLogin(rememberUser, email)
        tokenStore.setTrackingEnabled(false)
    }

    /**
     * A failed remote logout is ignored, so the local session is cleared in every case.
     */
    suspend fun logout() {
        runCatching { api.logout() }
        tokenStore.clear()
    }

    suspend fun campaigns(): List<CampaignDto> = runCatching { api.campaigns().data }.getOrElse {
        throw IllegalStateException(readableMessage(it))
    }

    /**
     * Returns null on any failure, including a failure while saving. Stored identity changes only
     * when the call and the save both succeed.
     */
    suspend fun refreshIdentity(): MobileUser? = runCatching {
        api.me().also { saveMobileIdentity(it) }
    }.getOrNull()

    suspend fun campaignMap(campaignId: String): CampaignMapDto = runCatching {
        api.campaignMap(campaignId)
    }.getOrElse { throw IllegalStateException(readableMessage(it)) }

    suspend fun freeMap(): CampaignMapDto = runCatching {
        api.freeMap()
    }.getOrElse { throw IllegalStateException(readableMessage(it)) }

    suspend fun supervisorFreeMap(): CampaignMapDto = runCatching {
        api.supervisorFreeMap()
    }.getOrElse { throw IllegalStateException(readableMessage(it)) }

    /**
     * The calls from here through createMeetingPoint have no runCatching, so HTTP and network
     * exceptions reach the caller in raw form.
     */
    suspend fun commands(): List<DeviceCommandDto> = api.commands().data

    suspend fun acknowledgeCommand(commandId: String) {
        api.acknowledgeCommand(commandId)
    }

    suspend fun meetingPoint(): MeetingPointDto? = api.meetingPoint().data

    suspend fun acknowledgeMeetingPoint(meetingPointId: String) {
        api.acknowledgeMeetingPoint(meetingPointId)
    }

    suspend fun arriveMeetingPoint(meetingPointId: String) {
        api.arriveMeetingPoint(meetingPointId)
    }

    suspend fun supervisorLive(): SupervisorLiveDto = api.supervisorLive()

    suspend fun sendSupervisorCommand(
        workerIds: List<String>,
        command: String,
        campaignId: String? = null
    ): SupervisorCommandResponse = api.supervisorCommand(SupervisorCommandRequest(workerIds, command, campaignId))

    suspend fun createMeetingPoint(
        latitude: Double,
        longitude: Double,
        title: String?,
        message: String?
    ): MeetingPointDto? = api.createMeetingPoint(MeetingPointCreateRequest(latitude, longitude, title, message)).data

    /**
     * getOrElse throws before the TokenStore lines, so local state marks the campaign active only
     * after the server accepts the start.
     */
    suspend fun startCampaign(campaignId: String) {
        runCatching { api.start(campaignId) }.getOrElse { throw IllegalStateException(readableMessage(it)) }
        tokenStore.setActiveCampaign(campaignId)
        tokenStore.setTrackingEnabled(true)
    }

    suspend fun finishCampaign(campaignId: String, notes: String?) {
        // A null note becomes a JSON null for final_notes instead of dropping the key.
        runCatching { api.finish(campaignId, JsonObject(mapOf("final_notes" to JsonPrimitive(notes)))) }.getOrElse { throw IllegalStateException(readableMessage(it)) }
        tokenStore.setActiveCampaign(null)
        tokenStore.setTrackingEnabled(false)
    }

    suspend fun startFreeTracking() {
        runCatching { api.startFree() }.getOrElse { throw IllegalStateException(readableMessage(it)) }
        // Free tracking is tracking with no active campaign, so the campaign is cleared while the
        // tracking flag is set.
        tokenStore.setActiveCampaign(null)
        tokenStore.setTrackingEnabled(true)
    }

    suspend fun stopTracking() {
        runCatching { api.finishFree() }
        // La app debe cortarse de forma local aunque el servicio no haya logrado cerrar antes.
        stopTrackingLocal()
    }

    /**
     * Touches only local flags and makes no network call.
     */
    fun stopTrackingLocal() {
        tokenStore.setTrackingEnabled(false)
        tokenStore.setActiveCampaign(null)
    }

    suspend fun enqueueGps(point: QueuedGpsPoint) {
        database.dao().insertGps(point)
    }

    /**
     * Sends queued points to gpsBatchFree, grouped by campaign and split into batches. When a
     * batch fails, each of its points is retried alone.
     */
    suspend fun syncGps(deviceIdentifier: String): SyncSummary {
        // Descartar los puntos marcados como inválidos antes de leer los pendientes.
        database.dao().discardPoisonedGps()
        val pending = database.dao().pendingGps()
        // When nothing is pending, the summary is all zeros and the database is not read again.
        if (pending.isEmpty()) return SyncSummary(0, 0, 0)

        var accepted = 0
        var failed = 0
        var lastError: String? = null

        // Grouping gives each request a single campaignId, and chunked(50) caps its size. For
        // example, 120 points of one campaign go out as 50, 50 and 20.
        pending.groupBy { it.campaignId }.forEach { (campaignId, points) ->
            points.chunked(50).forEach { chunk ->
                runCatching {
                    api.gpsBatchFree(
                        GpsBatchRequest(
                            deviceIdentifier = deviceIdentifier,
                            campaignId = campaignId,
                            points = chunk.map { it.toDto() }
                        )
                    )
                    // Points are marked synced only after the request returns, so a failure here
                    // also takes the onFailure path.
                    database.dao().markGpsSynced(chunk.map { it.id })
                    accepted++
                }.onFailure {
                    lastError = readableMessage(it)
                    // A batch counts as failed even if every point then succeeds alone. For
                    // example, a failed 50-point batch with 48 good resends adds 1 to failed and
                    // 48 to accepted.
                    failed++
                    // Si el lote falla, cada punto se reenvía individualmente; si vuelve a fallar,
                    // se marca como fallido.
                    chunk.forEach { point ->
                        runCatching {
                            api.gpsBatchFree(
                                GpsBatchRequest(
                                    deviceIdentifier = deviceIdentifier,
                                    campaignId = campaignId,
                                    points = listOf(point.toDto())
                                )
                            )
                            database.dao().markGpsSynced(listOf(point.id))
                            accepted++
                        }.onFailure { pointError ->
                            database.dao().markGpsFailed(listOf(point.id))
                            lastError = readableMessage(pointError)
                        }
                    }
                }
            }
        }

        // The pending count is read after all marks, so it shows what remains after this run.
        return SyncSummary(accepted, failed, database.dao().pendingGpsCount(), lastError = lastError)
    }

    /**
     * GPS goes first and its early return on an empty queue does not skip events. Counts are
     * summed, pendingPoints comes from the GPS summary, and an event error takes the place of a
     * GPS error.
     */
    suspend fun syncPending(deviceIdentifier: String): SyncSummary {
        val gps = syncGps(deviceIdentifier)
        val events = syncEvents()

        return gps.copy(
            acceptedBatches = gps.acceptedBatches + events.acceptedBatches,
            failedBatches = gps.failedBatches + events.failedBatches,
            pendingEvents = events.pendingEvents,
            lastError = events.lastError ?: gps.lastError
        )
    }

    /**
     * Sends events one by one. Each event is marked synced or failed on its own, so one bad event
     * does not block the rest.
     */
    private suspend fun syncEvents(): SyncSummary {
        database.dao().discardPoisonedEvents()
        val pending = database.dao().pendingEvents()
        var accepted = 0
        var failed = 0
        var lastError: String? = null

        pending.forEach { event ->
            runCatching {
                when (event.type) {
                    "photo_report" -> syncPhotoReportEvent(event)
                    else -> error("Tipo de evento local no soportado: ${event.type}")
                }
                database.dao().markEventsSynced(listOf(event.id))
                accepted++
            }.onFailure {
                database.dao().markEventsFailed(listOf(event.id))
                failed++
                lastError = readableMessage(it)
            }
        }

        // pendingPoints is read here too, but syncPending keeps the GPS value instead.
        return SyncSummary(
            acceptedBatches = accepted,
            failedBatches = failed,
            pendingPoints = database.dao().pendingGpsCount(),
            pendingEvents = database.dao().pendingEventCount(),
            lastError = lastError
        )
    }

    /**
     * Cleans values before sending. Accuracy is clamped to 0..50000, negative speed and infinite
     * or NaN heading become null, and battery is clamped to 0..100. Heading is wrapped into
     * 0..360: for -90, (-90 % 360) + 360 = 270, then 270 % 360 = 270, and 450 gives 90.
     */
    private fun QueuedGpsPoint.toDto(): GpsPointDto = GpsPointDto(
        latitude = latitude,
        longitude = longitude,
        accuracy = accuracyMeters?.coerceIn(0.0, 50_000.0),
        altitude = altitudeMeters,
        speed = speedMetersPerSecond?.takeIf { it >= 0.0 },
        heading = heading?.let { value ->
            if (value.isInfinite() || value.isNaN()) null else ((value % 360.0) + 360.0) % 360.0
        },
        batteryLevel = batteryLevel?.coerceIn(0, 100),
        provider = provider,
        connectionStatus = networkStatus,
        isMocked = isMocked,
        recordedAt = clientTs
    )

    fun activeCampaign(): String? = tokenStore.activeCampaign()
    fun isTrackingEnabled(): Boolean = tokenStore.isTrackingEnabled()
    fun isOutsideZoneSoundEnabled(): Boolean = tokenStore.isOutsideZoneSoundEnabled()
    fun setOutsideZoneSoundEnabled(enabled: Boolean) {
        tokenStore.setOutsideZoneSoundEnabled(enabled)
    }
    fun outsideZoneAlertIntervalSeconds(): Int = tokenStore.outsideZoneAlertIntervalSeconds()
    fun setOutsideZoneAlertIntervalSeconds(seconds: Int) {
        tokenStore.setOutsideZoneAlertIntervalSeconds(seconds)
    }
    fun isQuickVolumeShortcutEnabled(): Boolean = tokenStore.isQuickVolumeShortcutEnabled()
    fun setQuickVolumeShortcutEnabled(enabled: Boolean) {
        tokenStore.setQuickVolumeShortcutEnabled(enabled)
    }
    /**
     * Falls back to a fixed display name when no worker name is stored.
     */
    fun workerName(): String = tokenStore.workerName() ?: "Repartidor"
    fun workerRole(): String? = tokenStore.workerRole()
    fun tenantName(): String? = tokenStore.tenantName()
    fun rememberLogin(): Boolean = tokenStore.rememberLogin()
    fun rememberedEmail(): String? = tokenStore.rememberedEmail()
    suspend fun pendingGpsCount(): Int = database.dao().pendingGpsCount()
    /**
     * Counts queued GPS points and queued events together, whatever their sync state.
     */
    suspend fun pendingLocalCount(): Int = database.dao().pendingGpsCount() + database.dao().pendingEventCount()
    /**
     * Checks only that a non-blank token is stored. The server is not asked whether it is still
     * valid.
     */
    fun hasSession(): Boolean = !tokenStore.token().isNullOrBlank()
    fun setLastLocation(latitude: Double, longitude: Double) {
        tokenStore.setLastLocation(latitude, longitude)
    }

    /**
     * Prefers the worker's name unless it is blank, then the user's name. The role likewise comes
     * from the worker when present, and the tenant name may be stored as null.
     */
    private fun saveMobileIdentity(user: MobileUser) {
        val worker = user.worker
        val displayName = worker?.name?.takeIf { it.isNotBlank() } ?: user.name
        tokenStore.setWorkerName(displayName)
        tokenStore.setWorkerRole(worker?.role ?: user.role)
        tokenStore.setTenantName(user.tenant?.name)
    }

    /**
     * Returns true only when the upload, and for incidents also createIncident, succeeds. Any
     * other failure queues the whole report and returns false, so a report whose photo went up but
     * whose incident failed is sent again in full on sync.
     */
    suspend fun sendPhotoReport(
        campaignId: String,
        note: String,
        isIncident: Boolean,
        imageBytes: ByteArray,
        fileName: String = "reporte.jpg"
    ): Boolean {
        return runCatching {
            uploadPhotoReport(campaignId, note, isIncident, imageBytes, fileName)
        }.fold(
            onSuccess = { true },
            onFailure = {
                queuePhotoReport(campaignId, note, isIncident, imageBytes, fileName)
                false
            }
        )
    }

    /**
     * Used both for direct sends and for queued events, so both use the same form fields. Location
     * comes from the last stored position, read when this runs, not from when the photo was taken.
     */
    private suspend fun uploadPhotoReport(
        campaignId: String,
        note: String,
        isIncident: Boolean,
        imageBytes: ByteArray,
        fileName: String = "reporte.jpg"
    ) {
        val imageType = "image/jpeg".toMediaType()
        val textType = "text/plain".toMediaType()
        val latitude = tokenStore.lastLatitude()
        val longitude = tokenStore.lastLongitude()

        // Blank or null text becomes a null part, so the note is left out of the form rather than
        // sent empty.
        fun text(value: String?) = value?.takeIf { it.isNotBlank() }?.toRequestBody(textType)

        val photo = MultipartBody.Part.createFormData(
            "photo",
            fileName,
            imageBytes.toRequestBody(imageType)
        )

        api.uploadPhoto(
            campaignId = campaignId.toRequestBody(textType),
            type = (if (isIncident) "incident" else "evidence").toRequestBody(textType),
            note = text(note),
            latitude = latitude?.toString()?.toRequestBody(textType),
            longitude = longitude?.toString()?.toRequestBody(textType),
            photo = photo
        )

        // The incident is created after the photo upload with a fixed category and severity. An
        // empty note is replaced by a default description.
        if (isIncident) {
            api.createIncident(
                IncidentCreateRequest(
                    campaignId = campaignId,
                    category = "problema_tecnico",
                    severity = "medium",
                    description = note.takeIf { it.isNotBlank() } ?: "Incidencia reportada desde app.",
                    latitude = latitude,
                    longitude = longitude
                )
            )
        }
    }

    private suspend fun queuePhotoReport(
        campaignId: String,
        note: String,
        isIncident: Boolean,
        imageBytes: ByteArray,
        fileName: String
    ) {
        // The image is stored as Base64 inside the JSON payload, about four thirds of the raw
        // size, so the queued row holds everything needed to rebuild the upload.
        val payload = JSONObject()
            .put("campaign_id", campaignId)
            .put("note", note)
            .put("is_incident", isIncident)
            .put("file_name", fileName)
            .put("image_base64", Base64.encodeToString(imageBytes, Base64.NO_WRAP))
            .toString()

        database.dao().insertEvent(
            QueuedEvent(
                type = "photo_report",
                campaignId = campaignId,
                payloadJson = payload,
                createdAt = Instant.now().toString()
            )
        )
    }

    /**
     * Reverses queuePhotoReport. Missing campaign_id or image_base64 makes getString throw, and
     * the event is then marked failed. The other fields fall back to the same defaults used when
     * sending.
     */
    private suspend fun syncPhotoReportEvent(event: QueuedEvent) {
        val json = JSONObject(event.payloadJson)
        uploadPhotoReport(
            campaignId = json.getString("campaign_id"),
            note = json.optString("note", ""),
            isIncident = json.optBoolean("is_incident", false),
            imageBytes = Base64.decode(json.getString("image_base64"), Base64.NO_WRAP),
            fileName = json.optString("file_name", "reporte.jpg")
        )
    }

    /**
     * For HTTP errors, the server's message field is used first. Without it, known status codes
     * map to fixed texts, and any other status shows the code plus the raw body, for example 404
     * with body Not found gives "HTTP 404 - Not found". Reading the body or parsing the JSON may
     * fail, and that failure is caught and treated as no message.
     */
    private fun readableMessage(error: Throwable): String {
        if (error is HttpException) {
            val status = error.code()
            val raw = runCatching { error.response()?.errorBody()?.string() }.getOrNull()
            val apiMessage = runCatching {
                if (raw.isNullOrBlank()) null else JSONObject(raw).optString("message").takeIf { it.isNotBlank() }
            }.getOrNull()
            return apiMessage ?: when (status) {
                401 -> "Sesión no válida. Vuelve a iniciar sesión."
                402 -> "La empresa necesita un pago activo. Entra en el panel web y activa el acceso desde Pagos."
                403 -> "La app móvil es solo para repartidores. Administradores y encargados deben iniciar sesión desde https://track.example/login"
                429 -> "Demasiados intentos seguidos. Espera unos minutos y vuelve a intentarlo."
                500 -> "El servidor ha devuelto un error interno. Actualiza la app y, si sigue ocurriendo, revisa el panel o contacta con soporte."
                else -> "HTTP $status${if (raw == null) "" else " - $raw"}"
            }
        }
        // Errors that are not HTTP errors use their own message, or a generic text when there is
        // none.
        return error.message ?: "Error desconocido"
    }
}
