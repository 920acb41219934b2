package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A remote order for this device. payload is usually an object such as {"campaign_id": "7"}.
 */
@Serializable
data class DeviceCommandDto(
    @Serializable(with = FlexibleStringSerializer::class) val id: String,
    val command: String,
    val payload: JsonElement = JsonObject(emptyMap()),
)
