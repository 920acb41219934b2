package es.lorvevio.buzoneo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * One GPS fix waiting to be sent. clientTs is the fix time as ISO-8601; recordedAtMs is the same
 * instant in epoch milliseconds, for ordering the queue.
 */
@Entity(tableName = "local_gps")
data class QueuedGpsPoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val campaignId: String?,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double?,
    val altitudeMeters: Double?,
    val speedMetersPerSecond: Double?,
    val heading: Double?,
    val batteryLevel: Int?,
    val provider: String?,
    val networkStatus: String?,
    val isMocked: Boolean,
    val clientTs: String,
    val recordedAtMs: Long = Instant.parse(clientTs).toEpochMilli(),
    val synced: Boolean = false,
    val attempts: Int = 0,
)
