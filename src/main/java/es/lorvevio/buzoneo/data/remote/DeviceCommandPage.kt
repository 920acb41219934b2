package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCommandPage(
    val data: List<DeviceCommandDto> = emptyList(),
)
