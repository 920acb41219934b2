/*
 * Keeps queued events and GPS points in two local tables until upload. Pending rows are read
 * oldest first in limited batches, then either marked synced or have their attempt count raised on
 * failure.
 */
package es.lorvevio.buzoneo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface Ig1Dao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEvent(event: QueuedEvent)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGps(point: QueuedGpsPoint)

    /**
     * Rows come back oldest first, at most 100 unless another limit is passed, so one call yields
     * one batch.
     */
    @Query("SELECT * FROM local_events WHERE synced = 0 ORDER BY createdAt ASC LIMIT :limit")
    suspend fun pendingEvents(limit: Int = 100): List<QueuedEvent>

    @Query("SELECT * FROM local_gps WHERE synced = 0 ORDER BY recordedAtMs ASC LIMIT :limit")
    suspend fun pendingGps(limit: Int = 250): List<QueuedGpsPoint>

    @Query("UPDATE local_events SET synced = 1 WHERE id IN (:ids)")
    suspend fun markEventsSynced(ids: List<Long>)

    @Query("UPDATE local_gps SET synced = 1 WHERE id IN (:ids)")
    suspend fun markGpsSynced(ids: List<Long>)

    /**
     * A failure only raises the counter; the rows stay unsynced and are returned again by the next
     * pending query.
     */
    @Query("UPDATE local_events SET attempts = attempts + 1 WHERE id IN (:ids)")
    suspend fun markEventsFailed(ids: List<Long>)

    @Query("UPDATE local_gps SET attempts = attempts + 1 WHERE id IN (:ids)")
    suspend fun markGpsFailed(ids: List<Long>)

    /**
     * Unsynced rows with 20 or more counted failures are deleted, not retried; synced rows are
     * untouched by this query.
     */
    @Query("DELETE FROM local_events WHERE synced = 0 AND attempts >= 20")
    suspend fun discardPoisonedEvents()

    @Query("DELETE FROM local_gps WHERE synced = 0 AND attempts >= 20")
    suspend fun discardPoisonedGps()

    @Query("SELECT COUNT(*) FROM local_events WHERE synced = 0")
    suspend fun pendingEventCount(): Int

    @Query("SELECT COUNT(*) FROM local_gps WHERE synced = 0")
    suspend fun pendingGpsCount(): Int
}
