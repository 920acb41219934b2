package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrivacyAcceptRequest(
    val accepted: Boolean,
    @SerialName("policy_version") val policyVersion: String? = null,
)
