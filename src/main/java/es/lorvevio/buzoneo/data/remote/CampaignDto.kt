package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CampaignDto(
    @Serializable(with = FlexibleStringSerializer::class) val id: String,
    val name: String,
    val status: String? = null,
    val description: String? = null,
    val instructions: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
)
