package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

/**
 * data is null when no meeting point is active.
 */
@Serializable
data class MeetingPointEnvelope(
    val data: MeetingPointDto? = null,
)
