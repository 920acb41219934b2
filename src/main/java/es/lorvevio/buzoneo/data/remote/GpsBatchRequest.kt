package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body for sending a batch of GPS points. Callers must always pass deviceIdentifier, even as null.
 */
@Serializable
data class GpsBatchRequest(
    /** Id del dispositivo. */
    @SerialName("device_identifier") val deviceIdentifier: String?,
    /** Id de la campaña; opcional, se omite si es null. */
    @SerialName("campaign_id") val campaignId: String? = null,
    val points: List<GpsPointDto>,
)
