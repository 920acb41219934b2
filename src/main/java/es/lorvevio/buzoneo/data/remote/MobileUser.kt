package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

/**
 * The signed-in user. worker and tenant are absent for users that are not delivery workers.
 */
@Serializable
data class MobileUser(
    @Serializable(with = FlexibleStringSerializer::class) val id: String,
    val name: String,
    val email: String? = null,
    val role: String? = null,
    val worker: MobileWorkerDto? = null,
    val tenant: TenantDto? = null,
)

@Serializable
data class MobileWorkerDto(
    @Serializable(with = FlexibleNullableStringSerializer::class) val id: String? = null,
    val name: String? = null,
    val role: String? = null,
)

@Serializable
data class TenantDto(
    @Serializable(with = FlexibleNullableStringSerializer::class) val id: String? = null,
    val name: String? = null,
)
