package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupervisorCommandResponse(
    val queued: Int = 0,
    val message: String? = null,
)
