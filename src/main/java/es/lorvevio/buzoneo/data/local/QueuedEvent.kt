package es.lorvevio.buzoneo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A local event waiting to be sent, such as a photo report; payloadJson holds what sync needs.
 */
@Entity(tableName = "local_events")
data class QueuedEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val campaignId: String?,
    val payloadJson: String,
    val createdAt: String,
    val synced: Boolean = false,
    val attempts: Int = 0,
)
