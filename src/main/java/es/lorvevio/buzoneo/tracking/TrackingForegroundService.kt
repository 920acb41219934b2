/*
 * Runs an Android foreground service that, while tracking is enabled, receives high-accuracy fused
 * location fixes and handles each batch in a coroutine. For each fix it checks the position
 * against the active campaign's zone polygons, raising outside-zone alerts or auto-finishing the
 * campaign, and then queues the fix with battery, network and mock-location data. After each batch
 * it runs three throttled tasks: syncing the queue (falling back to WorkManager), polling remote
 * commands, and checking the meeting point. onCreate builds the location callback, onStartCommand
 * checks the tracking flag and permission before going foreground and requesting updates, and
 * onDestroy removes the updates and cancels all batch work. The timestamps, zone cache and
 * counters are plain fields shared by those coroutines; only the per-fix loop is serialised by a
 * mutex.
 */
package es.lorvevio.buzoneo.tracking

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.R
import es.lorvevio.buzoneo.data.local.QueuedGpsPoint
import es.lorvevio.buzoneo.data.remote.ZoneDto
import es.lorvevio.buzoneo.repository.BuzoneoRepository
import es.lorvevio.buzoneo.sync.SyncWorker
import es.lorvevio.buzoneo.ui.MainActivity

import java.time.Instant

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class TrackingForegroundService : Service() {
    /**
     * SupervisorJob keeps one failed batch coroutine from cancelling the scope or later batches;
     * IO suits the repository and network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Created on first use; its volume of 90 is on the 0–100 scale of the alarm stream.
     */
    private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_ALARM, 90) }
    private lateinit var callback: LocationCallback
    /**
     * Throttle timestamps in epoch milliseconds; 0 means never, so the first check of each always
     * passes.
     */
    private var lastImmediateSyncAt = 0L
    private var lastCommandPollAt = 0L
    private var lastOutsideZoneAlertAt = 0L
    /**
     * Time of the first reliable reading beyond 1 km in the current streak, and how many such
     * readings followed; both feed the auto-finish confirmation.
     */
    private var outsideBeyondThresholdSinceAt: Long? = null
    private var outsideBeyondThresholdCount = 0
    /**
     * Position and time of the previous zone check, the baseline for jump detection.
     */
    private var lastZoneCheckAt = 0L
    private var lastZoneCheckLatitude: Double? = null
    private var lastZoneCheckLongitude: Double? = null
    /**
     * Zone cache: allowed-area polygons for cachedCampaignId, each a list of latitude-to-longitude
     * pairs, fetched at cachedZonesAt.
     */
    private var cachedCampaignId: String? = null
    private var cachedZonesAt = 0L
    private var cachedPolygons: List<List<Pair<Double, Double>>> = emptyList()
    private var lastMeetingPollAt = 0L
    /**
     * Distance to the meeting point at the previous meeting check; null means no baseline, so the
     * next check cannot raise a wrong-direction alert.
     */
    private var lastMeetingDistanceMeters: Double? = null
    private var lastWrongDirectionAlertAt = 0L
    /**
     * syncMutex is only tried, never awaited, so a batch skips syncing while another sync runs;
     * zoneCheckMutex is awaited.
     */
    private val syncMutex = Mutex()
    private val zoneCheckMutex = Mutex()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // A channel failure is only logged, so the callback below is still built.
        runCatching { createChannel() }.onFailure { Log.e(TAG, "No se pudo crear canal de tracking.", it) }
        callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // The callback runs on the main looper; the campaign id is read once here and used
                // for every point of the batch.
                val app = application as Ig1BuzoneoApplication
                val campaignId = app.repository.activeCampaign()
                scope.launch {
                    // For each point, the zone check runs before the point is queued. Sync and the
                    // two polls run once per batch, after all points.
                    // Batches take turns, so the zone cache, the outside-zone counters and the jump
                    // baseline see one point at a time, in order.
                    zoneCheckMutex.withLock {
                        result.locations.forEach { location ->
                            // Points after an auto-finish, or after tracking was stopped, are dropped.
                            if (!app.repository.isTrackingEnabled()) return@forEach
                            // The last location is stored for every point that passes the tracking
                            // check, before the zone check runs.
                            app.repository.setLastLocation(location.latitude, location.longitude)
                            checkCampaignZoneAlert(
                                repository = app.repository,
                                campaignId = campaignId,
                                latitude = location.latitude,
                                longitude = location.longitude,
                                accuracyMeters = location.accuracy.toDouble(),
                            )
                            // If the zone check just above auto-finished and stopped tracking,
                            // this same point is still queued; only the following points are
                            // dropped.
                            app.repository.enqueueGps(
                                QueuedGpsPoint(
                                    campaignId = campaignId,
                                    latitude = location.latitude,
                                    longitude = location.longitude,
                                    accuracyMeters = location.accuracy.toDouble(),
                                    altitudeMeters = location.altitude,
                                    speedMetersPerSecond = location.speed.toDouble(),
                                    heading = location.bearing.toDouble(),
                                    batteryLevel = readBatteryLevel(),
                                    provider = location.provider,
                                    networkStatus = if (isNetworkAvailable()) "online" else "offline",
                                    isMocked = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        location.isMock
                                    } else {
                                        location.isFromMockProvider
                                    },
                                    clientTs = Instant.ofEpochMilli(location.time).toString(),
                                ),
                            )
                        }
                    }
                    // These run outside zoneCheckMutex and also run when every point of the batch
                    // was dropped; the meeting check always uses the batch's last fix.
                    syncIfDue(app.repository)
                    pollCommandsIfDue(app.repository)
                    pollMeetingPointIfDue(
                        repository = app.repository,
                        currentLatitude = result.locations.lastOrNull()?.latitude,
                        currentLongitude = result.locations.lastOrNull()?.longitude,
                    )
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Yields true only once location updates were requested; the early returns yield false
        // after the service has already stopped itself.
        val started = runCatching {
            val app = application as Ig1BuzoneoApplication
            if (!app.repository.isTrackingEnabled()) {
                stopSelf()
                return@runCatching false
            }
            if (!TrackingPermissionGuard.hasForegroundLocation(this)) {
                Log.w(TAG, "No se inicia tracking: faltan permisos de ubicación.")
                // Clears the local tracking state so the app does not keep showing tracking as
                // active without permission.
                app.repository.stopTrackingLocal()
                stopSelf()
                return@runCatching false
            }
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ig1)
                .setContentTitle("IG1 Track registrando ubicación")
                .setContentText("Solo durante reparto activo. Toca para volver a la app.")
                .setOngoing(true)
                .build()
            // Foreground id 1001 differs from the alert notification ids; the location service
            // type is passed only on API 29+.
            ServiceCompat.startForeground(
                this,
                1001,
                notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0,
            )
            // 2 s interval with fixes accepted up to every 1 s; a zero distance filter keeps
            // updates coming while the device stands still.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2_000)
                .setMinUpdateIntervalMillis(1_000)
                .setMinUpdateDistanceMeters(0f)
                .build()
            LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(request, callback, mainLooper)
            true
        }
        // Both an early false and an exception give START_NOT_STICKY; only an exception also logs,
        // clears local tracking and stops here, because the early returns did that already.
        return if (started.getOrDefault(false)) START_STICKY else START_NOT_STICKY.also {
            if (started.isFailure) {
                Log.e(TAG, "No se pudo iniciar el servicio de tracking.", started.exceptionOrNull())
                (application as Ig1BuzoneoApplication).repository.stopTrackingLocal()
                stopSelf()
            }
        }
    }

    override fun onDestroy() {
        runCatching {
            // The guard keeps the lateinit access from throwing if onCreate did not reach the
            // assignment.
            if (::callback.isInitialized) {
                LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(callback)
            }
        }
        // Batch work still running is cancelled before the tone generator is released.
        scope.cancel()
        runCatching { toneGenerator.release() }
        super.onDestroy()
    }

    private fun createChannel() {
        // Low importance for the ongoing tracking notice; high importance and vibration for the
        // alert channel used by all three alert notifications.
        val tracking = NotificationChannel(CHANNEL_ID, "Tracking de reparto", NotificationManager.IMPORTANCE_LOW)
        val alerts = NotificationChannel(ALERT_CHANNEL_ID, "Alertas fuera de zona", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Avisos cuando el repartidor sale del área de reparto asignada."
            enableVibration(true)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(tracking, alerts))
    }

    private fun enqueueSync() {
        // Runs SyncWorker only once a network connection is available; KEEP leaves any queued or
        // running sync in place instead of replacing it.
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(this).enqueueUniqueWork(SYNC_WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }

    /**
     * Battery capacity as a percentage; values outside 0..100, which the platform returns on
     * error, become null.
     */
    private fun readBatteryLevel(): Int? =
        (getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }

    private fun isNetworkAvailable(): Boolean {
        // True only when the active network advertises the INTERNET capability; that does not
        // prove the server is reachable.
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val active = manager.activeNetwork ?: return false
        return manager.getNetworkCapabilities(active)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ?: false
    }

    private suspend fun checkCampaignZoneAlert(
        repository: BuzoneoRepository,
        campaignId: String?,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
    ) {
        // Without a campaign, the cache and the streak are cleared so that a later campaign loads
        // its zones fresh.
        if (campaignId.isNullOrBlank()) {
            cachedCampaignId = null
            cachedPolygons = emptyList()
            resetOutsideZoneConfirmation()
            return
        }
        val now = System.currentTimeMillis()
        // Zones are cached per campaign for one minute
        if (cachedCampaignId != campaignId || now - cachedZonesAt > 60_000L) {
            // A failed fetch caches an empty list with a fresh timestamp, so no zone checks run
            // until the minute has passed.
            val map = runCatching { repository.campaignMap(campaignId) }.getOrNull()
            cachedCampaignId = campaignId
            cachedZonesAt = now
            cachedPolygons = map?.zones
                ?.filter { it.type != "excluded" && it.type != "forbidden" }
                ?.flatMap { zone -> extractPolygons(zone) }
                .orEmpty()
        }
        // Returning here also skips the jump check, so the jump baseline does not advance while
        // there are no polygons.
        if (cachedPolygons.isEmpty()) return

        val inside = cachedPolygons.any { polygon -> pointInsidePolygon(latitude, longitude, polygon) }
        val distance = cachedPolygons.minOfOrNull { polygon -> distanceToPolygonMeters(latitude, longitude, polygon) } ?: 0.0
        // Called on every check that reaches here, weak ones included, so the baseline always
        // moves to the latest reading.
        val suspiciousGpsJump = isSuspiciousZoneCheckJump(latitude, longitude, now)
        // Readings with accuracy worse than 90 m count as weak.
        val weakGps = accuracyMeters != null && accuracyMeters > 90.0
        // Only 5, 10, 15, 30 or 60 s are accepted; any other setting, such as 20, falls back to 5
        // s.
        val alertIntervalSeconds = repository.outsideZoneAlertIntervalSeconds().takeIf { it in listOf(5, 10, 15, 30, 60) } ?: 5
        val alertIntervalMs = alertIntervalSeconds * 1000L
        // Reliable readings beyond 1 km count towards the auto-finish; unreliable ones are ignored
        if (!inside && distance > 1_000.0 && !suspiciousGpsJump && !weakGps) {
            if (outsideBeyondThresholdSinceAt == null) outsideBeyondThresholdSinceAt = now
            outsideBeyondThresholdCount += 1
        } else if (inside || distance <= 1_000.0) {
            resetOutsideZoneConfirmation()
        }

        // Needs at least three readings and at least 10 s since the first. With fixes every 2 s
        // starting at t=0, the count reaches 3 at t=4 s but the span is short; at t=10 s the count
        // is 6 and the span is 10 s, so it confirms.
        val confirmedAutoFinish = outsideBeyondThresholdCount >= 3 && outsideBeyondThresholdSinceAt?.let { now - it >= 10_000L } == true
        if (!confirmedAutoFinish) {
            // Before confirmation, any reliable outside reading, even one within 1 km, alerts at
            // most once per interval.
            if (!inside && !suspiciousGpsJump && !weakGps && now - lastOutsideZoneAlertAt >= alertIntervalMs) {
                lastOutsideZoneAlertAt = now
                if (repository.isOutsideZoneSoundEnabled()) {
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 900)
                }
                showOutsideZoneNotification()
            }
            return
        }
        // The campaign is finished, then tracking is stopped, then the service stops. onDestroy
        // then removes the location updates. If the finish fails, tracking goes on and the next
        // qualifying reading tries again.
        runCatching { repository.finishCampaign(campaignId, "Finalizada automáticamente por salida superior a 1 km.") }
            .onFailure { Log.w(TAG, "No se pudo finalizar la campaña automáticamente.", it); return }
        repository.stopTracking()
        if (repository.isOutsideZoneSoundEnabled()) {
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1_200)
        }
        showOutsideZoneNotification(autoFinished = true)
        stopSelf()
    }

    private fun resetOutsideZoneConfirmation() {
        outsideBeyondThresholdSinceAt = null
        outsideBeyondThresholdCount = 0
    }

    // Flags readings that jump too far or too fast compared to the previous zone check
    private fun isSuspiciousZoneCheckJump(latitude: Double, longitude: Double, now: Long): Boolean {
        val previousLat = lastZoneCheckLatitude
        val previousLon = lastZoneCheckLongitude
        val previousAt = lastZoneCheckAt
        lastZoneCheckLatitude = latitude
        lastZoneCheckLongitude = longitude
        lastZoneCheckAt = now
        // The first reading after start, or after a service restart, is never flagged.
        if (previousLat == null || previousLon == null || previousAt <= 0L) return false
        // Elapsed time is floored at 1 ms so the division never uses zero.
        val elapsedSeconds = ((now - previousAt).coerceAtLeast(1L)).toDouble() / 1_000.0
        val movedMeters = distanceMeters(previousLat, previousLon, latitude, longitude)
        val impliedSpeed = movedMeters / elapsedSeconds
        return movedMeters > 150.0 || (movedMeters >= 30.0 && impliedSpeed > 3.2)
    }

    /**
     * Haversine great-circle distance on a sphere with a mean radius of 6,371 km.
     */
    private fun distanceMeters(latitudeA: Double, longitudeA: Double, latitudeB: Double, longitudeB: Double): Double {
        val earthRadius = 6_371_000.0
        val deltaLatitude = Math.toRadians(latitudeB - latitudeA)
        val deltaLongitude = Math.toRadians(longitudeB - longitudeA)
        val a = sin(deltaLatitude / 2.0) * sin(deltaLatitude / 2.0) +
            cos(Math.toRadians(latitudeA)) * cos(Math.toRadians(latitudeB)) *
            sin(deltaLongitude / 2.0) * sin(deltaLongitude / 2.0)
        return earthRadius * 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
    }

    private suspend fun processRemoteCommands(repository: BuzoneoRepository) {
        // Commands run in order, and each is acknowledged only after its action returns; an
        // exception stops the loop, leaving that command and the later ones unacknowledged, and
        // pollCommandsIfDue logs it.
        repository.commands().forEach { command ->
            when (command.command) {
                "reassign_campaign", "start_campaign" -> {
                    // A payload that is not an object, or a missing campaign_id, starts nothing, but
                    // the command is still acknowledged below.
                    val campaignId = (command.payload as? JsonObject)?.get("campaign_id")?.jsonPrimitive?.contentOrNull
                    if (campaignId != null) repository.startCampaign(campaignId)
                }
                "finish_distribution" -> {
                    val active = repository.activeCampaign()
                    if (active != null) {
                        repository.finishCampaign(active, "Finalizado remotamente por encargado")
                    } else {
                        repository.stopTracking()
                    }
                }
                "start_free" -> repository.startFreeTracking()
            }
            // Commands with unknown names reach this line too and are acknowledged without any
            // action.
            repository.acknowledgeCommand(command.id)
        }
    }

    private suspend fun checkMeetingPoint(
        repository: BuzoneoRepository,
        currentLatitude: Double?,
        currentLongitude: Double?,
    ) {
        val meeting = repository.meetingPoint() ?: return
        // Until acknowledged, every meeting poll (about every 10 s) plays the tone and reposts the
        // notification; clearing the baseline makes direction tracking start fresh after
        // acknowledgement.
        if (!meeting.acknowledged) {
            lastMeetingDistanceMeters = null
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 900)
            showMeetingPointNotification(meeting.title)
            return
        }
        val id = meeting.id
        val targetLatitude = meeting.latitude
        val targetLongitude = meeting.longitude
        // The arrival radius defaults to 35 m when none is given.
        val radiusMeters = meeting.arrivalRadiusMeters ?: 35.0
        checkMeetingDirection(repository, id, targetLatitude, targetLongitude, currentLatitude, currentLongitude, radiusMeters)
    }

    private suspend fun checkMeetingDirection(
        repository: BuzoneoRepository,
        meetingPointId: String,
        targetLatitude: Double,
        targetLongitude: Double,
        currentLatitude: Double?,
        currentLongitude: Double?,
        arrivalRadiusMeters: Double,
    ) {
        // Both values are null when the batch carried no locations.
        if (currentLatitude == null || currentLongitude == null) return
        val now = System.currentTimeMillis()
        val distance = distanceMeters(currentLatitude, currentLongitude, targetLatitude, targetLongitude)
        val previousDistance = lastMeetingDistanceMeters
        lastMeetingDistanceMeters = distance
        // Alerts when the distance grew by more than 20 m since the previous meeting check, at
        // most once per 10 s. For example, 300 m to 325 m alerts, while 300 m to 315 m does not.
        if (previousDistance != null && distance > previousDistance + 20.0 && now - lastWrongDirectionAlertAt >= 10_000L) {
            lastWrongDirectionAlertAt = now
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 650)
            vibrateMeetingAlert()
            showWrongDirectionNotification()
        }
        // The radius is clamped to 15..100 m, so 5 becomes 15 and 250 becomes 100. On arrival the
        // baseline is cleared and both meeting notifications are cancelled, even if the arrival
        // call failed.
        if (distance <= arrivalRadiusMeters.coerceIn(15.0, 100.0)) {
            lastMeetingDistanceMeters = null
            runCatching { repository.arriveMeetingPoint(meetingPointId) }
            getSystemService(NotificationManager::class.java).cancel(MEETING_NOTIFICATION_ID)
            getSystemService(NotificationManager::class.java).cancel(WRONG_DIRECTION_NOTIFICATION_ID)
        }
    }

    @Suppress("DEPRECATION")
    private fun vibrateMeetingAlert() {
        runCatching {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(VibratorManager::class.java).defaultVibrator
            } else {
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // The waveform is 0 ms delay, 220 ms on, 120 ms off, 220 ms on; -1 plays it once. Any
            // failure getting or using the vibrator is swallowed.
            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 220, 120, 220), -1))
        }
    }

    private suspend fun syncIfDue(repository: BuzoneoRepository) {
        val now = System.currentTimeMillis()
        // The throttle is checked before the lock; the timestamp is set only inside it, so a
        // skipped attempt does not push the next one back.
        if (now - lastImmediateSyncAt < IMMEDIATE_SYNC_INTERVAL_MS) return
        if (!syncMutex.tryLock()) return
        try {
            lastImmediateSyncAt = now
            // Offline, the work is handed to WorkManager instead of attempted here.
            if (!isNetworkAvailable()) {
                enqueueSync()
                return
            }
            val summary = runCatching { repository.syncPending(Build.MODEL) }
                .onFailure { Log.w(TAG, "No se pudo sincronizar GPS en primer plano.", it) }
                .getOrNull()
            // WorkManager also takes over when the sync threw or reported failed batches.
            if (summary == null || summary.failedBatches > 0) {
                enqueueSync()
            }
        } finally {
            syncMutex.unlock()
        }
    }

    private suspend fun pollCommandsIfDue(repository: BuzoneoRepository) {
        val now = System.currentTimeMillis()
        if (now - lastCommandPollAt < COMMAND_POLL_INTERVAL_MS) return
        // The timestamp is set before polling, so a failed poll still waits the full 10 s before
        // the next try.
        lastCommandPollAt = now
        runCatching { processRemoteCommands(repository) }
            .onFailure { Log.w(TAG, "No se pudieron consultar ordenes remotas.", it) }
    }

    private suspend fun pollMeetingPointIfDue(repository: BuzoneoRepository, currentLatitude: Double?, currentLongitude: Double?) {
        val now = System.currentTimeMillis()
        if (now - lastMeetingPollAt < MEETING_POLL_INTERVAL_MS) return
        // As with commands, a failed meeting check waits a full interval.
        lastMeetingPollAt = now
        runCatching { checkMeetingPoint(repository, currentLatitude, currentLongitude) }
            .onFailure { Log.w(TAG, "No se pudo consultar punto de encuentro.", it) }
    }

    /**
     * Outside-zone and auto-finish alerts share one notification id, so the finish message
     * replaces the last outside-zone alert. Each notification uses its own id as the PendingIntent
     * request code, and FLAG_IMMUTABLE sets the mutability flag that API 31+ requires.
     */
    private fun showOutsideZoneNotification(autoFinished: Boolean = false) {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            ALERT_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ig1)
            .setContentTitle(if (autoFinished) "Campaña finalizada" else "Fuera de zona de reparto")
            .setContentText(if (autoFinished) "Has salido a más de 1 km de la zona asignada." else "Vuelve al área marcada en el mapa de la campaña.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // Failures posting the alert are swallowed so the zone check carries on.
        runCatching { getSystemService(NotificationManager::class.java).notify(ALERT_NOTIFICATION_ID, notification) }
    }

    private fun showMeetingPointNotification(title: String) {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            MEETING_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ig1)
            .setContentTitle(title)
            .setContentText("Abre la app y confirma el punto de encuentro actual.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(false)
            .build()
        getSystemService(NotificationManager::class.java).notify(MEETING_NOTIFICATION_ID, notification)
    }

    private fun showWrongDirectionNotification() {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            WRONG_DIRECTION_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ig1)
            .setContentTitle("Corrige la ruta al punto de encuentro")
            .setContentText("Te estás alejando del punto indicado. Revisa la navegación andando.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        getSystemService(NotificationManager::class.java).notify(WRONG_DIRECTION_NOTIFICATION_ID, notification)
    }

    /**
     * Accepts either a Feature, reading its geometry, or a bare geometry. Only the first (outer)
     * ring of each polygon is kept, so holes are not subtracted; types other than Polygon and
     * MultiPolygon yield nothing.
     */
    private fun extractPolygons(zone: ZoneDto): List<List<Pair<Double, Double>>> {
        val geojson = geojsonObject(zone) ?: return emptyList()
        val geometry = geojson["geometry"]?.jsonObject ?: geojson
        val type = geometry["type"]?.jsonPrimitive?.content ?: return emptyList()
        val coordinates = geometry["coordinates"]?.jsonArray ?: return emptyList()
        return when (type) {
            "Polygon" -> listOfNotNull(extractRing(coordinates.firstOrNull() as? JsonArray))
            "MultiPolygon" -> coordinates.mapNotNull { polygon -> extractRing((polygon as? JsonArray)?.firstOrNull() as? JsonArray) }
            else -> emptyList()
        }
    }

    // The geojson may come as an object or as a string holding the JSON
    private fun geojsonObject(zone: ZoneDto): JsonObject? {
        val element = zone.geojson
        if (element is JsonNull) return null
        // First tries the element as an object, then as a string whose content is parsed as JSON;
        // null if neither works.
        return runCatching { element.jsonObject }.getOrNull()
            ?: runCatching { Json.parseToJsonElement(element.jsonPrimitive.content).jsonObject }.getOrNull()
    }

    // GeoJSON points are [longitude, latitude]; pairs are returned as latitude to longitude
    private fun extractRing(ring: JsonArray?): List<Pair<Double, Double>>? {
        if (ring == null) return null
        // Entries that are not arrays or lack numeric first and second values are skipped, and
        // extra values such as altitude are ignored.
        return ring.mapNotNull { point ->
            val pair = point as? JsonArray ?: return@mapNotNull null
            val longitude = pair.getOrNull(0)?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            val latitude = pair.getOrNull(1)?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            latitude to longitude
        }.takeIf { it.size >= 3 }
    }

    // Ray casting point-in-polygon test
    private fun pointInsidePolygon(latitude: Double, longitude: Double, polygon: List<Pair<Double, Double>>): Boolean {
        // Latitude serves as y and longitude as x. Starting j at the last index makes the first
        // edge the closing edge from the last vertex to the first; each crossing of the ray
        // toggles the result (even-odd rule).
        var inside = false
        var j = polygon.lastIndex
        for (i in polygon.indices) {
            val yi = polygon[i].first
            val xi = polygon[i].second
            val yj = polygon[j].first
            val xj = polygon[j].second
            val intersects = ((yi > latitude) != (yj > latitude)) &&
                (longitude < (xj - xi) * (latitude - yi) / ((yj - yi).takeIf { it != 0.0 } ?: 0.0000001) + xi)
            if (intersects) inside = !inside
            j = i
        }
        return inside
    }

    private fun distanceToPolygonMeters(latitude: Double, longitude: Double, polygon: List<Pair<Double, Double>>): Double {
        // Fewer than two points give Double.MAX_VALUE.
        if (polygon.size < 2) return Double.MAX_VALUE
        var minimum = Double.MAX_VALUE
        for (index in polygon.indices) {
            val start = polygon[index]
            // The modulo joins the last vertex back to the first; for a closed GeoJSON ring, whose
            // first and last points are equal, that extra segment has zero length and takes the
            // point-distance branch.
            val end = polygon[(index + 1) % polygon.size]
            minimum = min(minimum, pointToSegmentDistanceMeters(latitude, longitude, start.first, start.second, end.first, end.second))
        }
        return minimum
    }

    // Distance on a local equirectangular projection around the segment
    private fun pointToSegmentDistanceMeters(
        latitude: Double,
        longitude: Double,
        startLatitude: Double,
        startLongitude: Double,
        endLatitude: Double,
        endLongitude: Double,
    ): Double {
        // A degree of latitude is about 111,320 m; longitude is scaled by the cosine of the
        // segment's mid latitude, so at 40° one degree of longitude is about 85,270 m.
        val metersPerDegreeLatitude = 111_320.0
        val referenceLatitudeRadians = Math.toRadians((startLatitude + endLatitude) / 2.0)

        fun x(value: Double) = value * metersPerDegreeLatitude * cos(referenceLatitudeRadians)
        fun y(value: Double) = value * metersPerDegreeLatitude

        val px = x(longitude)
        val py = y(latitude)
        val ax = x(startLongitude)
        val ay = y(startLatitude)
        val bx = x(endLongitude)
        val by = y(endLatitude)
        val dx = bx - ax
        val dy = by - ay
        val segmentLengthSquared = dx * dx + dy * dy
        // A zero-length segment reduces to the distance to its single point.
        if (segmentLengthSquared == 0.0) return hypot(px - ax, py - ay)
        // Fraction of the way along the segment to the closest point, clamped to the endpoints; a
        // projection of -0.3 becomes 0, giving the distance to the start.
        val projection = (((px - ax) * dx) + ((py - ay) * dy)) / segmentLengthSquared
        val clamped = projection.coerceIn(0.0, 1.0)
        val closestX = ax + clamped * dx
        val closestY = ay + clamped * dy
        return hypot(px - closestX, py - closestY)
    }

    companion object {
        const val CHANNEL_ID = "ig1_tracking"
        const val ALERT_CHANNEL_ID = "ig1_zone_alerts"
        /**
         * Distinct ids let the outside-zone, meeting and wrong-direction alerts be shown at the
         * same time, apart from the foreground notification's 1001.
         */
        private const val ALERT_NOTIFICATION_ID = 2002
        private const val MEETING_NOTIFICATION_ID = 2003
        private const val WRONG_DIRECTION_NOTIFICATION_ID = 2004
        private const val SYNC_WORK_NAME = "ig1-gps-sync"
        private const val TAG = "IG1TrackingService"
        private const val IMMEDIATE_SYNC_INTERVAL_MS = 2_500L
        private const val COMMAND_POLL_INTERVAL_MS = 10_000L
        private const val MEETING_POLL_INTERVAL_MS = 10_000L
    }
}
