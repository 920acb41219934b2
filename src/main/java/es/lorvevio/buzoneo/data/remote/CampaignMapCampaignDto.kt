package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CampaignMapCampaignDto(
    @Serializable(with = FlexibleStringSerializer::class) val id: String,
    val name: String,
    val status: String? = null,
)
