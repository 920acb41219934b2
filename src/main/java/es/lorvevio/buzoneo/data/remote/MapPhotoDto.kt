package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MapPhotoDto(
    @Serializable(with = FlexibleStringSerializer::class) val id: String,
    val type: String? = null,
    val note: String? = null,
    val url: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerialName("worker_name") val workerName: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
