package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    val user: MobileUser,
)
